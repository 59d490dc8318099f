/*
 * Resolves the service URLs the app opens; each getter returns the URL stored under its debug
 * preference key, or its built-in default when that key holds nothing.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.preference.PreferenceManager;

public class UrlConfig {
    static String getTopUrl(Context context) {
        return getUrlOrDefault(context, "debug_pref_msb_top_url", "http://portal.example/dm/mob/dm_comfirm.jsp?cmcd=4100051688");
    }

    /**
     * Returns the URL set under key on the debug screen, or defaultValue when none is set.
     */
    private static String getUrlOrDefault(Context context, String key, String defaultValue) {
        // A missing key reads as "", so an unset key and an empty one both return defaultValue.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        return "".equals(value) ? defaultValue : value;
    }

    public static String getDataUrl(Context context) {
        // Storing a URL under debug_pref_msb_data_url makes getDataUrl return it; setting it back
        // to "" restores the default.
        return getUrlOrDefault(context, "debug_pref_msb_data_url", "https://account.example/msb/d/webLink/doSend/MRERE0000");
    }

    public static String getAutoChargeSettingUrl(Context context) {
        return getUrlOrDefault(context, "debug_pref_auto_charge_setting_url", "https://account.example/msb/d/webLink/doSend/MRERE0005");

    }

    public static String getDelinquentUrl(Context context) {
        return getUrlOrDefault(context, "debug_pref_msb_delinquent_url", "http://account.example/msb/d/webLink/doSend/WCO010006?adid=mysb_150121_msbp_m_r_o_s_1_025_mysbSMb14");
    }

    public static String getChargeInfoUrl(Context context) {
        return getUrlOrDefault(context,"debug_pref_charge_info", "https://account.example/msb/d/webLink/doSend/WCO010000");
    }

    public static String getPointInfoUrl(Context context) {
        // As with the other getters, a value stored under debug_pref_point_info_url takes
        // precedence over the default.
        return getUrlOrDefault(context, "debug_pref_point_info_url", "http://portal.example/dm/mob/dm_comfirm.jsp?cmcd=4100049581");
    }

    public static String getPrepaidRechargeUrl(Context context) {
        return getUrlOrDefault(context, "debug_pref_prepaid_recharge_url", "http://portal.example/dm/mob/dm_comfirm.jsp?cmcd=4100046413");
    }
}
