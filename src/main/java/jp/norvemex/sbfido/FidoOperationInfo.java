/*
 * Holds the mutable parameters for one processor run. FIDOAPSBSDK sets operation and a different
 * subset per operation: Reg uses appId, facetId, extraData and silent; DeReg uses userName, appId
 * and extraData; Auth uses userName, appId, facetId and silent. Unset fields keep their null or
 * false defaults.
 */
package jp.norvemex.sbfido;

/**
 * FIDO プロセッサ 実行中情報<br>
 *<br>
 */
public final class FidoOperationInfo {
    public enum Operation {
        Nop,
        Reg,
        RegAction,
        Auth,
        AuthAction,
        PolicyCheck,
        PolicyCheckAction,
        Transaction,
        TransactionAction,
        DeReg,
        DeRegAction,
        Remove,
        Logout,
        FIDOCheck,
        Process,
        Done
    }
    
    /**
     * 操作種別
     */
    public Operation operation = Operation.Nop;
    
    /**
     * ユーザ名
     */
    public String userName = null;
    /**
     * プロセスに用いるApplicationID(App ID)
     */
    public String appId = null;
    /**
     * プロセスに用いるFacetID
     */
    public String facetId = null;
    /**
     * プロセスに用いる独自の外部データ（Data）
     */
    public String extraData = null;
    
    public boolean silent = false;
    
    public String extra1 = null;
    
    public String extra2 = null;
    
    public String extra3 = null;
    
    public String extra4 = null;
    
}
