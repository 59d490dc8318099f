package jp.norvemex.mb.dtm;

/**
 * Debug switch of the older settings screen: the preference key of "use the production SBID
 * connection" and the value in effect for this process.
 */
public class AppConst {
    public static final String DEBUG_KEY_SBID_USE_PRODUCTION = "debug_sbid_use_production_key";
    public static boolean DEBUG_SBID_USE_PRODUCTION = false;
}
