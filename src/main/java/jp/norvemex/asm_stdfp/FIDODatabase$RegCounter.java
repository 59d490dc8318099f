package jp.norvemex.asm_stdfp;

/**
 * Starting value 0 matches the row the FIDODatabase constructor inserts.
 */
public class FIDODatabase$RegCounter
  {
    public int counter;
    final FIDODatabase database;

    public FIDODatabase$RegCounter(FIDODatabase database)
    {
      this.database = database;
      counter = 0;
    }
  }
