package jp.norvemex.asm_stdfp;

/**
 * A zero counter with a null KeyID is what readSignCounter returns when no row matches.
 */
public class FIDODatabase$SignCounter
  {
    public byte[] KeyID;
    public int counter;
    final FIDODatabase database;

    public FIDODatabase$SignCounter(FIDODatabase database)
    {
      this.database = database;

      KeyID = null;

      counter = 0;
    }

    /**
     * infoHashVal is stored as the key id itself.
     */
    public FIDODatabase$SignCounter(FIDODatabase database, byte[] infoHashVal)
    {
      this.database = database;
      KeyID = infoHashVal;
      counter = 0;
    }
  }
