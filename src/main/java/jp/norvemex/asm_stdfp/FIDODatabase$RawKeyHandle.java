package jp.norvemex.asm_stdfp;

/**
 * Row shape of TABLE_RAW_KEY_HANDLE. The byte arrays start null; AppID and UserName start as empty
 * strings.
 */
public class FIDODatabase$RawKeyHandle
  {
    public byte[] KeyID;
    public byte[] KHAccessToken;
    public String AppID;
    public String UserName;
    final FIDODatabase database;

    public FIDODatabase$RawKeyHandle(FIDODatabase database)
    {
      this.database = database;

      KeyID = null;

      KHAccessToken = null;

      AppID = "";

      UserName = "";
    }
  }
