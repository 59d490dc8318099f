/*
 * Gathers static helpers for a carrier account app. Endpoint URLs come from default shared
 * preferences when a non-empty override is stored, and otherwise from string resources. SIM and
 * phone-number checks read telephony data only when READ_PHONE_STATE allows it, and a detected
 * change triggers logout, which clears flags, notifications, the stored control-limit list,
 * billing caches and the access token. URLs are classified by getUrlType, then openUrl and
 * createIntentForUrl route them to Custom Tabs, the in-app web views or external intents. State
 * lives in two preference stores, the private "pref" file and the default preferences, plus files
 * under the cache dir and files/caches.
 */
package jp.norvemex.mb.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.customtabs.CustomTabsIntent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.dtm.BillSummary;
import jp.norvemex.mb.dtm.ChargeInfoFragment;
import jp.norvemex.mb.dtm.DataUsageBaseActivity;
import jp.norvemex.mb.dtm.HttpStatusException;
import jp.norvemex.mb.dtm.R;
import jp.norvemex.mb.dtm.ServiceConfig;
import jp.norvemex.mb.dtm.ZoneApplication;
import jp.norvemex.mb.dtm.ZoneWebViewActivity;
import jp.norvemex.mb.dtm.ZoneWhiteWebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{
    /**
     * Thirteen array resource IDs kept in a fixed order, so a zero-based index from 0 to 12
     * selects one list.
     */
    private static final int personalSmsArrays[] = {
        R.array.read_personal_sms_one,R.array.read_personal_sms_two,R.array.read_personal_sms_three,R.array.read_personal_sms_four
        ,R.array.read_personal_sms_five,R.array.read_personal_sms_six,R.array.read_personal_sms_seven,R.array.read_personal_sms_eight
        ,R.array.read_personal_sms_nine,R.array.read_personal_sms_ten,R.array.read_personal_sms_eleven,R.array.read_personal_sms_twelve
        ,R.array.read_personal_sms_thirteen};

    /**
     * Holds thirteen corporate array resource IDs, ordered one to one with personalSmsArrays so
     * the same index picks the matching list in either array.
     */
    private static final int corporateSmsArrays[] = {
        R.array.read_corporation_sms_one,R.array.read_corporation_sms_two,R.array.read_corporation_sms_three
        ,R.array.read_corporation_sms_four,R.array.read_corporation_sms_five,R.array.read_corporation_sms_six
        ,R.array.read_corporation_sms_seven,R.array.read_corporation_sms_eight,R.array.read_corporation_sms_nine
        ,R.array.read_corporation_sms_ten,R.array.read_corporation_sms_eleven,R.array.read_corporation_sms_twelve
        ,R.array.read_corporation_sms_thirteen};

    /**
     * Eight four-digit codes held as strings, so any check against them is a string equality test,
     * where leading digits and length both matter.
     */
    public static final String[] allowedCarrierCodes = {"2100", "2101", "2201", "2301", "2302", "2303", "2304", "2305"};

    /**
     * Compared in buildCustomTabsIntent with the major number parsed from the browser's
     * versionName. Either threshold that passes sets the same flag, so a major of 48 or more is
     * enough.
     */
    private static final Integer chromeMinVersion = 48;
    private static final Integer chromeSecondaryVersion = 55;

    /**
     * Regexes run with find() in getUrlType, so a match anywhere in the URL counts. Dots are
     * escaped to match literally. Entries with "https?" accept both schemes, while the others
     * accept only the scheme they spell out.
     */
    public static final String[] zoneUrlPatterns = {
        "https://portal\\.example/",
        "http://search\\.example/",
        "http://203\\.0\\.113\\.86/",
        "http://app\\.carrier\\.example/",
        "https?://node1\\.app\\.carrier\\.example/",
        "https?://node2\\.app\\.carrier\\.example/",
        "https?://node3\\.app\\.carrier\\.example/",
        "https?://203\\.0\\.113\\.84/",
        "https?://203\\.0\\.113\\.83/",
        "https?://203\\.0\\.113\\.149/",
        "https?://203\\.0\\.113\\.148/",
        "https?://203\\.0\\.113\\.136/",
        "https?://203\\.0\\.113\\.135/"
    };

    /**
     * The same three names that getMenuFile, getCategoriesFile and getContentsFile resolve under
     * files/caches.
     */
    public static final String[] cacheFileNames = {"menu.json", "categories.json", "contents.json"};
    
    /**
     * Goes through getFallbackValue to getPrefString: a non-empty stored override wins, and an
     * unset or empty key falls back to the resource string.
     */
    public static String getPointInfoApiUrl(Context context)
    {
        return getFallbackValue(context, "debug_sbid_if_get_point_info_url", context.getString(R.string.sbif_api_get_point_info));
    }

    public static String getUsePointApiUrl(Context context)
    {
        return getFallbackValue(context, "debug_sbif_use_point_url", context.getString(R.string.sbif_api_use_point));
    }

    /**
     * Unlike the API getters, the default here is a literal in code rather than a string resource,
     * and it is replaced only by a non-empty value under the given key.
     */
    public static String getDmConfirmUrlFirst(Context context)
    {
        return getPrefString(context, "debug_find_softbank_shop", "http://billing.example/dm/mob/dm_comfirm.jsp?cmcd=4100051689");
    }

    public static String getDmConfirmUrlSecond(Context context)
    {
        return getPrefString(context, "debug_data_charge_setting_notice", "http://billing.example/dm/mob/dm_comfirm.jsp?cmcd=4100051690");
    }

    /**
     * The four traffic and speed-limit getters below share one pattern: a key in the default
     * preferences whose non-empty value replaces the matching resource URL.
     */
    public static String getCustomerTrafficStateApiUrl(Context context)
    {
        return getFallbackValue(context, "zone_pref_do_customer_traffic_state_api_url", context.getString(R.string.do_customer_traffic_state_api_url));
    }

    public static String getSpeedLimitReserveApiUrl(Context context)
    {
        return getFallbackValue(context, "zone_pref_do_speed_limit_reserve_api_url", context.getString(R.string.do_speed_limit_reserve_api_url));
    }

    public static String getSpeedLimitApplyApiUrl(Context context)
    {
        return getFallbackValue(context, "zone_pref_do_speed_limit_apply_api_url", context.getString(R.string.do_speed_limit_apply_api_url));
    }

    public static String getSpeedLimitCancelApiUrl(Context context)
    {
        return getFallbackValue(context, "zone_pref_do_speed_limit_cancel_api_url", context.getString(R.string.do_speed_limit_cancel_api_url));
    }

    public static String getLine1Number2(Context context)
    {
        String msn = null;
        // From release 6.0 on, READ_PHONE_STATE is granted at runtime, so without it this returns
        // null and never touches TelephonyManager. On older releases the permission is granted at
        // install time, and the call goes straight through.
        if (isRuntimePermissionSupported() && !hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            msn = null;
        }
        else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The platform can also return null or an empty string here; buildPostJson and
            // checkMsnChanged both treat the two the same way.
            msn = telephonyManager.getLine1Number();
        }
        return msn;
    }
    
    public static String getSimSerialNumber2(Context context)
    {
        String icc = null;
        // Uses the same permission gate as getLine1Number2: null when the runtime permission is
        // missing, otherwise whatever getSimSerialNumber reports.
        if (isRuntimePermissionSupported() && !hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            icc = null;
        }
        else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            icc = telephonyManager.getSimSerialNumber();
        }
        return icc;
    }


    // ZONE アプリケーションの更新チェックを行います。
    public static boolean isUpdateAvailable(Context context) {
        // Releases 5.1 and below never report an update, so the forced-update rule is also skipped
        // there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return false;
        int currentVersionCode = getVersionCode(context);
        AppLogger.debug("currentVersionCode: " + currentVersionCode);

        // Zero is what getVersionCode returns when the package lookup fails; comparing against it
        // would flag every positive latest version as newer.
        if (currentVersionCode == 0) return false;

        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        int latestVersionCode = getLatestVersionCode(context);
        // Read from the private "pref" file, while the latest and minimum versions live in the
        // default preferences. No method in this class writes this key.
        int notifiedLatestVersionCode = prefs.getInt("notified_latest_version_code", 0);
        AppLogger.debug("latestVersionCode: " + latestVersionCode + ", lastNotifiedVersion: " + notifiedLatestVersionCode);

        // Worked case: current 10, latest 12, notified 0 gives true. If notified is already 12,
        // the result is false, unless zone_pref_ver_min is 11 or more, which forces true.
        if (isUpdateForced(context) || ((latestVersionCode > currentVersionCode) && (notifiedLatestVersionCode != latestVersionCode))) {
            return true;

        } else {
            return false;
        }
    }

    // ZONE アプリケーションの更新チェックを行います。
    public static boolean isUpdateForced(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int currentVersionCode = getVersionCode(context);
        // With the key unset the minimum is 0, so the update is never forced. If getVersionCode
        // fails and returns 0, any minimum of 1 or more forces it.
        int forceUpdateVersionCode = prefs.getInt("zone_pref_ver_min", 0);
        return forceUpdateVersionCode > currentVersionCode;
    }

    // 最新バージョンを取得します。
    public static int getLatestVersionCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when the key is unset, so isUpdateAvailable never sees a newer version
        // until a value has been stored.
        int latestVersionCode = prefs.getInt("zone_pref_ver_latest", 0);
        return latestVersionCode;
    }
    
    // sim カードの情報が変更がされていないかどうか確認します。
    public static boolean checkSimChanged(Context context)
    {
        boolean exchanged = false;
        AppLogger.debug("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        // From level 29 the subscriber ID is not available to ordinary apps, so detection switches
        // to the phone number. Its flag and stored value live in the same "pref" file.
        if (Build.VERSION.SDK_INT >= 29) {
            exchanged = checkMsnChanged(context);
        } else {
            SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            String newImsi = getImsi(context);
            String imsi    = sharedPref.getString("imsi",null);
            AppLogger.debug("IMSI of SIM: " + newImsi + ", IMSI in preference: " + imsi);
            // A null or empty IMSI (no SIM, or permission denied) leaves the stored value alone
            // and reports no change.
            if((newImsi != null && !newImsi.equals(""))){
                if (!newImsi.equals(imsi)) {
                    // On first sight, with nothing stored, the IMSI is recorded without a logout.
                    // Only replacing a different stored value counts as a change. Example: stored
                    // A, read B gives store B, logout, return true.
                    if(imsi != null){
                        editor.putString("imsi", newImsi);
                        editor.apply();

                        exchanged = true;

                        logout(context);
                    }else{
                        editor.putString("imsi", newImsi);
                        editor.apply();
                    }
                }
            }
        }
        return exchanged;
    }
    
    // sim カードの情報が変更がされていないかどうか確認します。
    public static boolean checkMsnChanged(Context context)
    {
        // Starts as true, so both the one-time logout branch and the final replacement branch
        // report a change; every other branch sets false.
        boolean exchanged = true;
        AppLogger.debug("MSN CHECK!!");
        String newMsn;
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Runs only at level exactly 29: the first call logs out once, sets the flag and returns
        // true without reading the number. Later calls, and all other levels, go to the number
        // comparison.
        if (!sharedPref.getBoolean("osver_and_logouted", false) && Build.VERSION.SDK_INT == 29) {
            AppLogger.debug("THIS IS Android Q and NO Logout flag! Logout and set flag!!");
            logout(context);
            editor.putBoolean("osver_and_logouted", true);
            editor.apply();
        } else {
            newMsn = getLine1Number2(context);
            String msn = sharedPref.getString("msn",null);
            AppLogger.debug("MSN of SIM: " + newMsn + ", MSN in preference: " + msn);
            // Cases in order: no number gives false; same as stored gives false; nothing stored
            // means store and false; a different stored number means store, log out and return
            // true.
            if (newMsn == null || newMsn.equals("")) {
                exchanged = false;    
            } else if (newMsn.equals(msn)) {
                exchanged = false;
            } else if(msn == null) {
                editor.putString("msn", newMsn);
                editor.apply();
                exchanged = false;
            } else {
                editor.putString("msn", newMsn);
                editor.apply();

                logout(context);
            }
        }
        return exchanged;
    }

    /**
     * Resets the terms-agreement flag to false rather than removing it, drops the prepaid contract
     * key from the default preferences, and then clears notifications, control limits, billing
     * data and the token.
     */
    public static void logout(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("terms_of_use_agreed_flag-4", false);
        editor.apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("my_softbank_prepaid_contract").apply();
        AppUtils.cancelAllNotifications(context);
        //制限解除契約解約関連処理
        AppUtils.resetControlLimitStore(context);
        //エラー表示クリア
        AppUtils.clearBillingInfoPrefs(context);
        //sso
        AppUtils.initAuthManager(context).clear();
    }

    /**
     * Returns null when the runtime permission is missing, with a warning, or when no
     * TelephonyManager is available. Otherwise it returns the subscriber ID, which may itself be
     * null.
     */
    public static String getImsi(Context context){
        String imsi = null;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (isRuntimePermissionSupported() && !hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            AppLogger.warn("READ_PHONE_STATE not granted!");
        }
        else {
            if(telephonyManager != null){
                imsi = telephonyManager.getSubscriberId();
            }
        }
        return imsi;
    }

    /**
     * Every call checks the token and only logs an SsoException, then re-initializes the shared
     * instance with the client ID and secret from resources and the callback scheme. Callers get
     * that same instance back.
     */
    public static AccessToken initAuthManager(Context context)
    {
        AccessToken accessToken = AccessToken.getInstance();
        try {
            accessToken.isAccessTokenValid();
        } catch (SsoException e) {
            AppLogger.debug("isAccessTokenValid exception");
        }

        String clientId = context.getString(R.string.sbid_sso_client_id);
        String clientSecret = context.getString(R.string.sbid_sso_client_secret);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String callback_scheme = "sbm-mysbplus://";
        accessToken.initialize(context, clientId, clientSecret, callback_scheme);
        return accessToken;
    }

    /**
     * Initializes only when getInstance returns null; otherwise the instance comes back as is.
     * hasRefreshToken and logout call initAuthManager instead, so they always re-initialize.
     */
    public static AccessToken getAuthManager(Context context)
    {
        AccessToken accessToken = AccessToken.getInstance();
        if (accessToken == null) {
            accessToken = initAuthManager(context);
        }
        return accessToken;
    }

    public static String getAuthScope(Context context)
    {
        // The default is the concatenation of two space-separated scopes, and a non-empty debug
        // preference replaces the whole string.
        return getPrefString(context, "debug_sbid_scope", "openid" + " sbplus");
    }

    public static boolean hasRefreshToken(Context context)
    {
        // Re-initializes before reading, so the answer reflects whatever refresh token the freshly
        // initialized instance holds.
        AccessToken accessToken = initAuthManager(context);
        return accessToken.getRefreshToken() != null;
    }


    /**
     * Removes the billing timestamp and the last auth error status and description, then deletes
     * the cached billing JSON. Deleting a missing file is harmless, and the delete result is
     * ignored.
     */
    public static void clearBillingInfoPrefs(Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("sbif_billing_updated");
        editor.remove("sbid_auth_last_error_status");
        editor.remove("sbid_auth_last_error_description");
        editor.apply();

        getBillingInfoFile(context).delete();
    }

    /**
     * Sizes the buffer from available() and decodes with the platform default charset, matching
     * saveBillingInfo, which encodes with getBytes(). A missing file or any IOException gives
     * null.
     */
    public static BillSummary loadBillingInfo(Context context) {
        File file = getBillingInfoFile(context);
        try {
            FileInputStream stream = new FileInputStream(file);
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            stream.close();
            return new BillSummary(new String(bytes));
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Removes the point timestamp, status code and balance together, so readers see either all
     * three or none.
     */
    public static void clearPointInfoPrefs(Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("sbif_point_info_updated");
        editor.remove("sbif_point_status_code");
        editor.remove("sbif_point_info_point");
        editor.apply();
    }


    /**
     * The downloaded filter lives under files/caches, separate from the sbif_billing.json file in
     * the system cache dir.
     */
    public static File getBifilterFile(Context context) {
        File cacheDir = getCachesDir(context);
        return new File(cacheDir, "bifilter.json");
    }

    /**
     * Prefers the downloaded filter and falls back to the bundled asset only when that file is
     * absent. A JSON or IO failure in either source yields null instead of an exception.
     */
    public static ServiceConfig loadBillingInfoFilter(Context context) {
        AssetManager assets = context.getResources().getAssets();
        InputStream stream = null;
        ServiceConfig serviceConfig = null;
        try {
            try {
                stream = new FileInputStream(getBifilterFile(context));
                AppLogger.debug("using data from server.");
            } catch (FileNotFoundException fe) {
                stream = assets.open("fixtures/billing_info_filter.json");
                AppLogger.debug("using embedded data.");
            }
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            stream.close();
            serviceConfig = new ServiceConfig(new String(bytes));
        } catch (JSONException | IOException e) {
            // ignore
        } finally {
            // The stream was already closed on success; this second close covers the failure paths
            // and is harmless when repeated.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return serviceConfig;
    }

    /**
     * OK opens the store page for this app's own package and then always finishes the activity,
     * even if the store could not be launched.
     */
    public static AlertDialog buildUpdateDialog(final Activity activity, final boolean isCloseZone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.update_available_title);
        builder.setMessage(R.string.update_available_detail);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // ignore. Eg. Google Play Store problems
                }
                activity.finish();
            }
        });
        // With isCloseZone the dialog is not cancelable and has no cancel button, so OK, which
        // also finishes the activity, is the only way out. Otherwise cancel just dismisses.
        if (isCloseZone) {
            builder.setCancelable(false);
            
        } else {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
        }
        return builder.create();
    }

    /**
     * Reads one serialized object from app-private storage. A missing file returns null silently,
     * while a corrupt file or an unknown class is logged and also returns null. Both streams are
     * closed in finally.
     */
    public static Object readObjectFromFile(Context context,String fileName){
        ObjectInputStream input = null;
        FileInputStream objBuf = null;
        Object obj = null;

        try{
            objBuf = context.openFileInput(fileName);
            input = new ObjectInputStream(objBuf);
            obj = input.readObject();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            AppLogger.log("error");
            e.printStackTrace();
        }finally{
            try {
                if(input != null) input.close();
                if(objBuf != null) objBuf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }
    
    
    /**
     * 金額を円記号付きの表記（例: ¥1,000）に変換します。
     */
    public static String formatYen(int price) {
        // Locale.US fixes the grouping comma. Example: -1500 gives "-¥1,500" and 2000 gives
        // "¥2,000"; the minus goes before the yen sign.
        return price < 0 ?
            String.format(Locale.US, "-¥%,d", Math.abs(price)) : String.format(Locale.US, "¥%,d", price);
    }

    public static String getLastControlLimit(Context context)
    {
        // Null when the file is missing or was reset to null. An empty stored string splits to one
        // empty element, so "" comes back rather than null.
        String[] str = getControlLimitList(context);
        if (str == null || str.length == 0) {
            return null;
        }
        return str[str.length - 1];
    }

    @TargetApi(19)
    public static String getFilePathFromUri(Context context, Uri uri){
        String filePath = null;
        // Provider documents are resolved first; plain content and file URIs follow; anything else
        // gives null. The API 19 calls are gated by @TargetApi only, so callers must be on level
        // 19 or above.
        if(DocumentsContract.isDocumentUri(context, uri) && uri.getAuthority() != null){
            switch(uri.getAuthority()){
                case "com.android.externalstorage.documents":{
                    String docId = DocumentsContract.getDocumentId(uri);
                    // Example: "primary:Download/a.txt" gives the external storage dir plus
                    // "/Download/a.txt". IDs for non-primary volumes leave the path null.
                    String[] split = docId.split(":");
                    if("primary".equalsIgnoreCase(split[0])){
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } break;
                case "com.android.providers.downloads.documents":{
                    String id = DocumentsContract.getDocumentId(uri);
                    // The download document ID is parsed as a long and appended to the public
                    // downloads URI, whose _data column then gives the path.
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    filePath = getContentUriPath(context,uri);
                } break;
                case "com.android.providers.media.documents":{
                    String docId = DocumentsContract.getDocumentId(uri);
                    // Example: "image:42" selects the images table with _id=42. An unrecognized
                    // type leaves contentUri null.
                    String[] split = docId.split(":");
                    String type = split[0];
                    Uri contentUri = null;
                    switch(type){
                        case "image":{
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } break;
                        case "video":{
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } break;
                        case "audio":{
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } break;
                    }
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};
                    filePath = queryDataColumn(context, contentUri, selection, selectionArgs);
                } break;
                default: {
                    //JUST IN CASE...
                    filePath = DocumentsContract.getDocumentId(uri);
                }
            }
        } else if("content".equalsIgnoreCase(uri.getScheme())){
            // URIs from this photos provider return their last path segment; every other content
            // URI is resolved through its _data column.
            if("com.google.android.apps.photos.content".equals(uri.getAuthority())){
                filePath = uri.getLastPathSegment();
            } else {
                filePath = getContentUriPath(context,uri);
            }
        } else if("file".equals(uri.getScheme())){
            // File URIs already carry the path, so no query is needed.
            filePath = uri.getPath();
        }
        return filePath;
    }

    private static String getContentUriPath(Context context,Uri uri){
        return queryDataColumn(context, uri, null, null);
    }

    /**
     * MediaStore.Images.Media.DATA is the shared _data column name, so the same projection serves
     * downloads, video and audio. Only the first row is read; any exception gives null, and the
     * cursor is always closed.
     */
    private static String queryDataColumn(Context context,Uri contentUri, String selection, String[] selectionArgs){
        Cursor cursor = null;
        String columnName = MediaStore.Images.Media.DATA;
        String[] projection = {columnName};
        String filePath = null;
        try{
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst()){
                int columnIx = cursor.getColumnIndex(columnName);
                filePath = cursor.getString(columnIx);
            }
        }catch(Exception e){
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Reads 2048-byte chunks until end of stream and decodes with the default charset. The input
     * stream is left open for the caller to close.
     */
    private static String readStreamToString(InputStream inputStream) throws IOException {
        BufferedInputStream reader = new BufferedInputStream(inputStream, 2048);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] byteArray = new byte[2048];
        while(true) {
            int length = reader.read(byteArray);
            if (length == -1) {
                break;
            }
            buffer.write(byteArray, 0, length);
        }
        return buffer.toString();
    }


    public static String formatTimestamp(Long timestamp) {
        // Formats in the device's default time zone; Locale.JAPAN affects only locale symbols. A
        // null timestamp fails when it is unboxed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        return sdf.format(new Date(timestamp));
    }


    /**
     * Expects the Map<String, List<String>> shape that getHeaderFields returns; any other type
     * fails the cast.
     */
    public static String formatHeaders(Object headersObject) {
        if (headersObject == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = (Map<String, List<String>>) headersObject;
        StringBuilder b = new StringBuilder();
        for (String name : headers.keySet()) {
            // HttpURLConnection keys the status line under null, so skipping it keeps only real
            // "name: value" lines.
            if (name == null) {
                continue;
            }
            // A header with several values produces one line per value, each ending in a newline.
            for (String value : headers.get(name)) {
                b.append(name);
                b.append(": ");
                b.append(value);
                b.append("\n");
            }
        }
        return b.toString();
    }



    /**
     * One shared formatter for all callers, set up once in the static block below.
     */
    static SimpleDateFormat isoDateFormat;

    static {
        // Time is rendered in GMT, and the quoted 'Z' is a literal letter rather than an offset
        // pattern, giving yyyy-MM-ddTHH:mm:ssZ.
        isoDateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static String formatIsoDate(Date date) {
        return isoDateFormat.format(date);
    }

    public static String getOptionalString(JSONObject json, String key) {
        return getJsonString(json, key, null, false);
    }

    /**
     * isNull is true for both a missing key and JSON null, so the default survives. optString
     * turns non-strings into text, so 5 becomes "5". A required key that resolves to null throws
     * with the key name, which a non-null default prevents.
     */
    public static String getJsonString(JSONObject json, String key, String defaultValue, boolean required) {
        String result = defaultValue;
        if (!json.isNull(key)) {
            result = json.optString(key, defaultValue);
        }
        if (required && result == null) {
            throw new NullPointerException(key);
        }
        return result;
    }

    public static HttpURLConnection openBearerGetConnection(Context context, String url, String accessToken)
        throws IOException
    {
        // Passing null content keeps the request method at its GET default, though the XML
        // Content-Type header is still added.
        return openBearerPostConnection(context, url, accessToken, null);
    }

    public static HttpURLConnection openBearerPostConnection(Context context, String url, String accessToken, String content)
        throws IOException
    {
        // A non-null body makes this a POST and sends it before returning; the caller then reads
        // the response, for example through readJsonResponse.
        return openConfiguredConnection(context, url, accessToken, "text/xml; charset=UTF-8", content,
                    null, 10000);
    }

    private static HttpURLConnection openConfiguredConnection(Context context, String url, String accessToken, String contentType, String content, String userAgent, int connectTimeout)
        throws IOException
    {
        // Starts from openUserAgentConnection, which already set the user agent and timeouts; the
        // steps below may replace those.
        HttpURLConnection connection = (HttpURLConnection) AppUtils.openUserAgentConnection(context, new URL(url));
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(connectTimeout);
        // Headers must be added before getOutputStream, because once the body is being written the
        // request properties can no longer change.
        connection.addRequestProperty("Content-Type", contentType);
        connection.addRequestProperty("Authorization", "Bearer "+accessToken);

        if (content != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            BufferedOutputStream os = new BufferedOutputStream(connection.getOutputStream());
            // The body is encoded with the platform default charset. The buffered stream is
            // flushed but not closed, so the connection stays usable for reading the response.
            os.write(content.getBytes());
            os.flush();
        }
        return connection;
    }

    /**
     * Adds the headers to the same object and returns it for chaining. It must run before the
     * connection connects. The model comes from getDeviceModel and the time from formatIsoDate.
     */
    public static HttpURLConnection addCommonHeaders(Context context, HttpURLConnection connection) {
        connection.addRequestProperty("X-SBZ-OS", "Android");
        connection.addRequestProperty("X-SBZ-OS-VERSION", Build.VERSION.RELEASE);
        connection.addRequestProperty("X-SBZ-BUILD-MODEL", AppUtils.getDeviceModel(context));
        connection.addRequestProperty("X-SBZ-DATETIME", AppUtils.formatIsoDate(new Date()));
        return connection;
    }



    public static URLConnection openUserAgentConnection(Context context, URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // Only HTTP(S) connections get the user agent and timeouts. openConnection does not
        // connect, so the caller can still add headers.
        if (connection instanceof HttpURLConnection) {
            // The user agent is the system http.agent, a space, the resource suffix, then the
            // version name appended with no separator.
            String userAgent = System.getProperty("http.agent")+" " + context.getString(R.string.webview_additional_http_user_agent) + getVersionName(context);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(getConnectTimeoutMillis(context));
            connection.setReadTimeout(getConnectTimeoutMillis(context));
        }
        AppLogger.debug("openConnection", url + " : " + connection.getRequestProperty("User-Agent"));
        return connection;
    }

    public static HttpsURLConnection openHttpsConnection(URL url) throws IOException {
        // Rejects any non-https URL with an IOException before opening, so the cast to
        // HttpsURLConnection cannot fail.
        if (!"https".equals(url.getProtocol())) {
            throw new IOException("Ignore SSL error option is enabled, but given URL isn't https URL: " +
                    url.toString());
        }
        return (HttpsURLConnection) url.openConnection();
    }

    public static UrlType getUrlType(String url) {
        // Prefixes are tested on the lowercased URL, in a fixed order, so "class:" and
        // "about:blank" win before the http checks. The regex patterns run on the original-case
        // url.
        String lower = url.toLowerCase();
        UrlType type = UrlType.UNKNOWN;
        if (lower.startsWith("class:")) {
            type = UrlType.SCHEME_CLASS;
        } else if (lower.equals("about:blank")) {
            type = UrlType.INTERNET;
        } else if (lower.startsWith("http:") || lower.startsWith("https:")) {
            type = UrlType.INTERNET;
            Uri uri = Uri.parse(lower);
            for (String pattern : zoneUrlPatterns) {
                if (Pattern.compile(pattern).matcher(url).find()) {
                    type = UrlType.ZONE_INSIDE;
                    break;
                }
            }
            // The Play link check applies only when no zone pattern matched. Example: an https
            // Play URL with path /store/apps/details and query id=x gives GOOGLE_PLAY_LINK.
            if (type.equals(UrlType.INTERNET) && uri.getHost().equals("play.google.com") && uri.getPath().equals("/store/apps/details")) {
                type = UrlType.GOOGLE_PLAY_LINK;
            }
        } else if (lower.startsWith("market:")) {
            type = UrlType.SCHEME_MARKET;
        } else if (lower.startsWith("tel:")) {
            type = UrlType.SCHEME_TEL;
        } else if (lower.startsWith("mailto:")) {
            type = UrlType.SCHEME_MAIL;
        } else if (lower.startsWith("file:")) {
            type = UrlType.SCHEME_FILE;
        } else if (lower.startsWith("intent:")) {
            type = UrlType.SCHEME_INTENT;
        }
        return type;
    }

    public static JSONObject buildPostJson(Context context, boolean simSerialNumberRequired) {
        JSONObject json = new JSONObject();
        try {
            // The number and ICCID are read only for logging, with null turned into "". The
            // returned object holds just the version field, whatever the flag says.
            String msn = getLine1Number2(context);
            String iccid = getSimSerialNumber2(context);
            if (msn == null) msn = "";
            if (iccid == null) iccid = "";
            AppLogger.log("post msn", msn);
            AppLogger.log("post iccid", iccid);
            json.put("version", "1.0.0");
        }
        catch (Exception e) {
            AppLogger.log("post json", e.toString());
        }
        return json;
    }

    public static JSONObject readJsonResponse(HttpURLConnection connection) throws IOException, JSONException {
        // Timeouts are set before getResponseCode, which connects if the caller has not already
        // done so.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        InputStream is = null;
        JSONObject json = null;
        try {
            int responseCode = connection.getResponseCode();
            // For 300 and above, a JSON error body is returned like a success, so callers must
            // inspect its contents. Only a missing or non-JSON body ends in HttpStatusException
            // carrying the URL, code and headers.
            if (responseCode >= 300) {
                Log.d("Utils", connection.getURL().toString()+": HTTP " + String.valueOf(responseCode));
                is = connection.getErrorStream();
                try {
                    String content = AppUtils.readStreamToString(is);
                    json = new JSONObject(content);
                } catch (IOException | JSONException e) {
                    Log.d("Utils", "Error stream is not JSON.");
                }
                if (json == null) {
                    throw new HttpStatusException(connection.getURL().toString(), responseCode, connection.getHeaderFields());
                }
            } else {
                is = connection.getInputStream();
                String content = AppUtils.readStreamToString(is);
                // For 2xx a body that is not JSON raises JSONException to the caller; nothing is
                // caught on this path.
                json = new JSONObject(content);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }
    
    
    public static void sendGaEvent(Application application, String category, String action) {
        // Passes a null label, so the event carries only a category and an action.
        sendGaEventWithLabel(application, category, action, null);
    }

    public static void sendGaEventWithCustomDimension(Application application, String category, String action, int dimensionIndex, String dimension) {
        // The application must be a ZoneApplication; any other Application subclass fails this
        // cast.
        ZoneApplication zoneApplication = (ZoneApplication) application;
        Tracker tracker = zoneApplication.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setCustomDimension(dimensionIndex, dimension)
                .build());
    }
    
    public static void sendGaEventWithLabel(Application application, String category, String action, String label) {
        ZoneApplication zoneApplication = (ZoneApplication) application;
        Tracker tracker = zoneApplication.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Stored in the private "pref" file and read back by getLastDpi, which returns 0 when nothing
     * has been saved.
     */
    public static void  savePixelDensity(Context activity, int dpi){
        SharedPreferences sharedPref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pref_last_dpi", dpi);
        editor.apply();
    }

    /**
     * Read by isPrepaidLoginAndLogoutDone, which defaults to false. A null flag fails when it is
     * unboxed for putBoolean.
     */
    public static void  setPrepaidLoginFlag(Context activity, Boolean flag){
        SharedPreferences sharedPref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("prepaid_logined_and_logouted", flag);
        editor.apply();
    }
    
    /**
     * Open the url.
     * @param activity
     * @param url URL string to open
     * @param isInternal when false, the screen is opened with FLAG_ACTIVITY_SINGLE_TOP
     */
    public static void openUrl(Context activity, String url, boolean isInternal) {
        // Classifies the URL once and dispatches on the type. Web URLs prefer a Custom Tab;
        // SCHEME_FILE and SCHEME_CLASS have no case here, so nothing is launched for them.
        AppLogger.flush();
        final Uri uri = Uri.parse(url);
        UrlType type = getUrlType(url);
        switch (type) {
        case ZONE_INSIDE:
        case INTERNET:
            final CustomTabsIntent customTabsIntent = buildCustomTabsIntent(activity, url, isInternal);
            // A null tab intent means no usable Chrome, so the fallback path opens the matching
            // in-app web view through createIntentForUrl instead.
            if (customTabsIntent != null) {
                ZoneApplication application;
                AppLogger.flush();
                customTabsIntent.launchUrl(activity, uri);
                try {
                    // Marks the application ready only when the context is a
                    // DataUsageBaseActivity; for any other context the cast fails and is just
                    // logged.
                    application = (ZoneApplication) (((DataUsageBaseActivity) activity).getApplication());
                    application.setReady(true);
                } 
                catch (ClassCastException e) {
                    AppLogger.debug("DEBUG", "ClassCastException: " + e.toString());
                }
            } else {
                AppLogger.flush();
                Intent i = AppUtils.createIntentForUrl(activity, url, isInternal);
                activity.startActivity(i);
            }
            break;
        case GOOGLE_PLAY_LINK:
            if (toPlayStoreUrl(url) != null) {
                Uri uriStore = Uri.parse(toPlayStoreUrl(url));
                Intent i = AppUtils.createIntentForUrl(activity, url, isInternal);
                activity.startActivity(i);
            }
            break;
        case SCHEME_INTENT:
            try {
                // The intent: URL is parsed and then limited to browsable activities. If none
                // resolves, createIntentForUrl builds a store search for the intent's package
                // instead. A parse failure is only logged.
                Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                restrictToBrowsable(i);
                PackageManager mgr = activity.getPackageManager();
                List<ResolveInfo> list = mgr.queryIntentActivities(i, 0);
                if (list.isEmpty()) {
                    // アプリが無ければGooglePlayに飛ばす
                    Intent start = AppUtils.createIntentForUrl(activity, url, isInternal);
                    activity.startActivity(start);
                } else {
                    activity.startActivity(i);
                }
            } catch (URISyntaxException e) {
                AppLogger.warn("failed to parse intent URL: " + url);
            }
            break;
        case SCHEME_MARKET:
        case SCHEME_TEL:
        case SCHEME_MAIL:
            // Market, tel and mailto open as a plain ACTION_VIEW on the original URI.
            Intent start = AppUtils.createIntentForUrl(activity, url, isInternal);
            activity.startActivity(start);
            break;
        case UNKNOWN:
            // Unknown schemes are also handed to ACTION_VIEW, and startActivity raises
            // ActivityNotFoundException if nothing on the device handles them.
            Intent i = AppUtils.createIntentForUrl(activity, url, isInternal);
            activity.startActivity(i);
            break;
        }
    }

    /**
     * Overwrites the cached billing JSON that loadBillingInfo reads back. Write errors are
     * dropped, so a failed save looks the same as no save.
     */
    public static void saveBillingInfo(Context context, BillSummary billSummary) {
        File file = AppUtils.getBillingInfoFile(context);
        try {
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(billSummary.toJsonString().getBytes());
            stream.close();
        } catch (IOException e) {
            // do nothing
        }
    }

    public static boolean isRuntimePermissionSupported() {
        // Level 23 and above; callers check this before hasPermission, which is only valid from
        // that level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Removes the speed-limit result and its update time together.
     */
    public static void clearSpeedLimitResult(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("speed_limit_api_result");
        editor.remove("speed_limit_api_updated_time");
        editor.apply();
    }

    public static boolean isDataConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            AppLogger.debug("data connection available.");
            return true;
        } else {
            AppLogger.debug("data connection not available!");
            return false;
        }
    }

    public static boolean isCellularConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Checks only that the active network is mobile, not that it is connected, so a connecting
        // cellular link still counts.
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            AppLogger.debug("cellular data connection.");
            return true;
        } else {
            AppLogger.debug("other data connection!");
            return false;
        }
    }


    public static boolean shouldAllowNetwork(Context context) {
        // Defaults to true, so network access is allowed until the flag is explicitly stored as
        // false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("anti_access_burst_enable_flag", true);
    }

    public static void logAuthState(Context context)
    {
        // Uses getAuthManager, so logging never re-initializes an existing token instance.
        AccessToken actoken = AppUtils.getAuthManager(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String idpidStr =  pref.getString("id_provider_id", null);
        AppLogger.debug("IDPID:" + idpidStr);
        // tokens are masked so that they never reach the log
        AppLogger.debug("accessToken: " + (actoken.getAccessToken() != null ? "****" : null) + "\nRefreshToken: " + (actoken.getRefreshToken() != null ? "****" : null) + "\nUser ID: " + actoken.getUserId() + "\nExpiration: " + new Date(actoken.getExpiration()).toString() + "\nLast Server Time: " + new Date(actoken.getLastServerTime()).toString() + "\nFIDO IDPID: " + idpidStr);
    }
    
    /**
     * Maps each job kind to a fixed ID; the IDs must stay distinct because a scheduled job is
     * identified by its ID.
     */
    public static enum JobServiceType {
        FeedRefreshJobService(1), ZoneAutoUpdateJobService(2);
        private final int jobId;
        
        private JobServiceType(int jobId) {
            this.jobId = jobId;
        }
        public int getJobId() {
            return jobId;
        }
    }


    public static boolean isPrepaidLoginAndLogoutDone(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Written by setPrepaidLoginFlag in the same private "pref" file.
        return sharedPref.getBoolean("prepaid_logined_and_logouted", false);
    }

    public static boolean shouldShowNotice013(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Defaults to true, so the notice keeps showing until setShow013Flag stores false.
        return sharedPref.getBoolean("pref_show013_flag",true);
    }

    public static boolean shouldShowLogoutFirstDialog(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Defaults to true until setLogoutFirstDialogFlag stores false.
        return sharedPref.getBoolean("pref_logout_and_first_dialog002_flag",true);
    }

    public static boolean isSeq151AuthAndCancel(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Defaults to false; it is set by setSeq151Flag and removed by clearSeq151Flag.
        return pref.getBoolean("pref_seq_151_do_auth_and_cancel",false);
    }

    public static void clearSeq151Flag(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removing the key restores the default false rather than storing an explicit value.
        editor.remove("pref_seq_151_do_auth_and_cancel");
        editor.apply();
    }
    
    public static int getLastDpi(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Returns 0 until savePixelDensity has stored a value.
        return sharedPref.getInt("pref_last_dpi", 0);
    }

	public static String getServiceMessageJsonUrl(Context context)
	{
		// Uses the same non-empty override rule as the other URL getters.
		return getPrefString(context, "service_message_url", context.getString(R.string.sevice_message_json_url));
	}
    
    public static JSONObject fetchServiceMessage(final Context context)
    {
        final String urlString = getServiceMessageJsonUrl(context);
        if (urlString == null) return null;

        String result = "";
        HttpURLConnection con = null;
        try {
            // The current-millis query parameter, together with setUseCaches(false), keeps the
            // response from being served out of a cache.
            String messageUrlString = urlString + "?t="+System.currentTimeMillis();
            AppLogger.debug("DEBUG", "Message Url: " + messageUrlString);

            con = (HttpURLConnection) openUserAgentConnection(context, new URL(messageUrlString));
            con.setUseCaches(false);
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            // Sets the same user agent that openUserAgentConnection already applied.
            String userAgent = System.getProperty("http.agent")+" " + context.getString(R.string.webview_additional_http_user_agent) + getVersionName(context);
            con.setRequestProperty("User-Agent", userAgent);

            con.connect();
            int status = con.getResponseCode();
            // Only 200 and 201 bodies are read; any other status, or any IO failure, leaves the
            // result empty and leads to null.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                InputStream in = con.getInputStream();
                result =  readStreamToString(in);
                in.close();
            }
        }
        catch (MalformedURLException e) {
            AppLogger.warn("MalformedURLException: " + e.toString());
        }
        catch (IOException e) {
            AppLogger.warn("IOException: " + e.toString());
        } finally {
            if (con != null) {
                try {
                    con.disconnect();
                }
                catch (Exception e) {
                    AppLogger.warn("Exception: " + e.toString());
                }
            }
        }

        if (result != "") {
            try {
                // The body must be a JSON array of objects, each with integer min_version and
                // max_version.
                JSONArray array = new JSONArray(result);
                int length = array.length();
                for (int i =0; i<length; ++i) {
                    JSONObject messageJson = array.getJSONObject(i);
                    int minVersion = messageJson.getInt("min_version");
                    int maxVersion = messageJson.getInt("max_version");
                    // Both bounds are inclusive and the first match wins. Example: at level 29,
                    // entries {21,28} and {29,33} return the second. A missing bound key throws,
                    // the whole list is abandoned, and the method returns null.
                    if (Build.VERSION.SDK_INT >= minVersion && Build.VERSION.SDK_INT <= maxVersion) {
                        return messageJson;
                    }
                }
            }
            catch (JSONException e) {
                AppLogger.warn("Parse Message Json Failed: " + e.toString());
            }
        }

        return null;
    }

    public static JSONObject getLastServiceMessage(Context context)
    {
        try {
            // Reads the JSON string written by saveLastServiceMessage; an unparsable string is
            // logged and null is returned.
            String jsonStr = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_last_service_message", null);
            if (jsonStr != null) {
                return new JSONObject(jsonStr);
            }
        }
        catch (JSONException e) {
            AppLogger.warn("Parse MessageInfo Json Failed: " + e.toString());
        }

        return null;
    }

    public static boolean clearLastServiceMessage(Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("pref_last_service_message");
        // commit writes synchronously and reports success, unlike the apply calls used elsewhere.
        return editor.commit();
    }

    public static boolean saveLastServiceMessage(Context context, String messageId, boolean notShowAgain)
    {
        // A null context returns false before any JSON is built.
        if (context == null) return false;

        JSONObject json;
        boolean result = false;
        try {
            json = new JSONObject();
            json.put("messageid", messageId);
            json.put("notShowAgain", notShowAgain);
            // The stored object holds the message ID, the don't-show-again choice and the save
            // time in epoch milliseconds, and it is committed synchronously.
            json.put("timeMillis", System.currentTimeMillis());

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("pref_last_service_message", json.toString());
            result = editor.commit();
        }
        catch (JSONException e) {
            AppLogger.warn("Create MessageInfo Json Failed: " + e.toString());
        }

        return result;
    }

    private static File getBillingInfoFile(Context context) {
        // Stored in the system cache dir, which the platform may purge; a purged file simply makes
        // loadBillingInfo return null.
        return new File(context.getCacheDir(), "sbif_billing.json");
    }


    public static Intent createIntentForUrl(Context context, String urlString, boolean isInternal) {
        UrlType urlType = getUrlType(urlString);
        final Uri uri = Uri.parse(urlString);
        Intent intent = null;
        // INTERNET and ZONE_INSIDE open the two in-app web views, adding SINGLE_TOP when not
        // internal. The result is null for file, class, unparsable intent URLs, and Play links
        // that toPlayStoreUrl cannot map.
        switch (urlType) {
            case INTERNET:
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.setClass(context, ZoneWebViewActivity.class);
                newIntent.setData(uri);
                if (!isInternal) {
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                intent = newIntent;
                break;
            case SCHEME_MARKET:
            case SCHEME_TEL:
            case SCHEME_MAIL:
                intent = new Intent(Intent.ACTION_VIEW, uri);
                break;
            case UNKNOWN:
                intent = new Intent(Intent.ACTION_VIEW, uri);
                break;
            case ZONE_INSIDE:
                // Webview -> Webview
                Intent whiteViewIntent = new Intent(Intent.ACTION_VIEW);
                whiteViewIntent.setClass(context, ZoneWhiteWebViewActivity.class);
                whiteViewIntent.setData(uri);
                if (!isInternal) {
                    whiteViewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                intent = whiteViewIntent;
                break;
            case GOOGLE_PLAY_LINK:
                if (toPlayStoreUrl(urlString) != null) {
                    Uri uriStore = Uri.parse(toPlayStoreUrl(urlString));
                    intent = new Intent(Intent.ACTION_VIEW, uriStore);
                }
                break;
            case SCHEME_INTENT:
                try {
                    Intent i = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME);
                    restrictToBrowsable(i);
                    PackageManager mgr = context.getPackageManager();
                    List<ResolveInfo> list = mgr.queryIntentActivities(i, 0);
                    if (!list.isEmpty()) {
                        intent = i;
                    } else {
                        // アプリが無ければGooglePlayに飛ばす
                        String pkg = i.getPackage();
                        // No resolving activity leads to a store search by the intent's package
                        // name; this branch returns immediately instead of going through the
                        // switch's final return.
                        Uri storeUri = Uri.parse("market://search?q=pname:" + pkg);
                        Intent store = new Intent(Intent.ACTION_VIEW, storeUri);
                        return store;
                    }
                } catch (URISyntaxException e) {
                    AppLogger.warn("failed to parse intent URL: " + urlString);
                }
                break;
        }
        return intent;
    }

    /**
     * Adds the BROWSABLE category and clears the explicit component and the selector, so an intent
     * taken from a URL can reach only activities that accept browsable intents. Selectors exist
     * from level 15.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
    }

    public enum UrlType {
        UNKNOWN, INTERNET, ZONE_INSIDE, SCHEME_FILE, SCHEME_CLASS, SCHEME_TEL, SCHEME_MAIL, SCHEME_MARKET, GOOGLE_PLAY_LINK, SCHEME_INTENT
    }

    public static File getBlobCacheFile(Context context, String refId) {
        File cacheDir = getCachesDir(context);
        // The refId is inserted unchanged: "42" becomes blob-42.json under files/caches.
        return new File(cacheDir, "blob-" + refId + ".json");
    }

    public static String getPrefString(Context context, String key, String defaultValue) {
        // An empty stored string is treated like a missing key. Example: "" returns defaultValue,
        // and "x" returns "x". defaultValue may be null, as getBillingInfoFilterUrls relies on.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        if ("".equals(value)) {
            return defaultValue;
        }
        return value;
    }

    public static HttpURLConnection openDataUsageConnection(Context context, String url, String accessToken, String content)
        throws IOException
    {
        // The pipe-separated user agent, made of a fixed ID, the OS release and a resource suffix,
        // replaces the one from openUserAgentConnection. A non-null body turns the request into a
        // JSON POST.
        String userAgent = String.format("jp.norvemex.ra.datatrafficmanager.datacard|%s|%s",
                                         Build.VERSION.RELEASE,
                                         context.getString(R.string.data_usage_additional_http_user_agent));
        Log.d("DEBUG", "RES userAgent:"+userAgent);
        return openConfiguredConnection(context, url, accessToken, "application/json; charset=UTF-8", content,
                                        userAgent, 10000);
    }

    public static Date parseDateString(String dateStr) {
        // Expects yyyyMM or yyyyMMdd. For any length other than 8, the day is 1 and extra
        // characters are ignored. Input shorter than six characters, or with non-digits, throws
        // before any date is built.
        String year = dateStr.substring(0, 4);
        String month = dateStr.substring(4, 6);
        int day = 1;
        if (dateStr.length() == 8) {
            day = Integer.parseInt(dateStr.substring(6));
        }
        Calendar now = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        // Non-lenient, so getTime rejects out-of-range fields such as month 13 and the method
        // returns null. AM with HOUR 0 yields local midnight.
        now.setLenient(false);
        now.set(Calendar.AM_PM, Calendar.AM);
        now.set(Calendar.DAY_OF_MONTH, day);
        now.set(Calendar.YEAR, Integer.parseInt(year));
        now.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        now.set(Calendar.HOUR, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Date ret = null;
        try {
            ret = now.getTime();
        } catch (IllegalArgumentException e) {
            AppLogger.debug("Util", "buildDateFromString: invalid date string: " + dateStr);
        }
        return ret;
    }

    public static void setShow013Flag(Context context,Boolean flag){
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("pref_show013_flag", flag);
        editor.apply();
    }

    public static void setSeq151Flag(Context context, boolean flag) {
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("pref_seq_151_do_auth_and_cancel", flag);
        editor.apply();
    }

    public static String[] getControlLimitList(Context context) {
        // The file holds one serialized StringPair whose first field is a "<>"-joined list; "a<>b"
        // splits to [a, b]. A file written as null by resetControlLimitStore yields null.
        StringPair obj = (StringPair)AppUtils.readObjectFromFile(context, "pict_control_limit.dat");
        if (obj != null) {
            return obj.first.split("<>");
        } else {
            return null;
        }
    }

    public static Intent createDefaultIntent(Context context, String baseUrl) {
        // isInternal false makes the web-view intents SINGLE_TOP.
        boolean isInternal = false;
        return AppUtils.createIntentForUrl(context, baseUrl, isInternal);
    }

    private static String getFallbackValue(Context context, String preference_key, String default_value) {
        // Identical to getPrefString: a non-empty stored value wins.
        return getPrefString(context, preference_key, default_value);
    }

    private static String toPlayStoreUrl(String url) {
        final Uri uri = Uri.parse(url);
        if ("play.google.com".equals(uri.getHost()) && "/store/apps/details".equals(uri.getPath())) {
            return "market://details?" + uri.getQuery();
        } else {
            return null;
        }
    }

    public static CustomTabsIntent buildCustomTabsIntent(Context context, String url, boolean isInternal) {
        Activity activity = null;
        try {
            activity = (Activity) context;
        } catch (Exception e) {
            activity = new ChargeInfoFragment().getActivity();
        }

        if (activity == null) {
            activity = new ChargeInfoFragment().getActivity();
        }

        boolean chromeInstalled = false;
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo("com.android.chrome", PackageManager.GET_META_DATA);
            PackageInfo pInfo = manager.getPackageInfo("com.android.chrome", PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            // The major version is the part of versionName before the first dot, so "55.0.1" gives
            // 55.
            int version = Integer.parseInt(pInfo.versionName.split("\\.")[0]);
            // Custom Tabs are used only when the package is installed, enabled and at version 48
            // or above; a missing package gives null.
            if (info.enabled) {
                if (version >= AppUtils.chromeMinVersion) {
                    chromeInstalled = true;
                }
                if (version >= AppUtils.chromeSecondaryVersion) {
                    chromeInstalled = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            chromeInstalled = false;
        }

        // use_custom_tabs
        if (chromeInstalled) {
            Log.d("SBM_SSO", "OPEN ChromeCustomTabs " + url.toString());

            CustomTabsIntent.Builder ctBuilder = new CustomTabsIntent.Builder();
            int color = 0;
            ctBuilder.setToolbarColor(color);
            // -- Enable the end user to hide the Toolbar to have a feeling the Chrome app.
            ctBuilder.enableUrlBarHiding();
            // -- Show page title.
            ctBuilder.setShowTitle(true);
            final CustomTabsIntent customTabsIntent = ctBuilder.build();
            // Pinning the package keeps the tab in Chrome even if another browser is the default.
            customTabsIntent.intent.setPackage("com.android.chrome");
            if (!isInternal) {
                // setFlags replaces any existing flags, then NO_HISTORY is added so the tab leaves
                // no entry on the back stack.
                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            return customTabsIntent;
        } else {
            return null;
        }
    }

    // overwrite the stored control limit list with null
    public static void resetControlLimitStore(Context context) {
        FileOutputStream outBuf = null;
        ObjectOutputStream output = null;
        try {
            // Writes a serialized null rather than deleting the file, so getControlLimitList
            // returns null and getLastControlLimit returns null. Errors are printed and otherwise
            // ignored.
            outBuf = context.openFileOutput("pict_control_limit.dat", Context.MODE_PRIVATE);
            output = new ObjectOutputStream(outBuf);
            try {
                output.writeObject(null);
            } catch (Exception e) {
                AppLogger.log("error");
                e.printStackTrace();
            }

        } catch (Exception e) {
            AppLogger.log("error");
            e.printStackTrace();
        } finally {
            try {
                if (output != null) output.close();
                if (outBuf != null) outBuf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setLogoutFirstDialogFlag(Context activity, Boolean flag) {
        SharedPreferences sharedPref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Read by shouldShowLogoutFirstDialog, which defaults to true.
        editor.putBoolean("pref_logout_and_first_dialog002_flag", flag);
        editor.apply();
    }

    public static IntentSpec parseIntentUrl(Context context, String urlString) {
        IntentSpec ret = new IntentSpec();
        // "class://details?data=...&type=...&action=...&category=...&flags=...&intentType=...&extra=..."
        Uri uri = Uri.parse(urlString.replace("class:", "class://"));
        String componentPackage = uri.getHost();
        String componentClass = uri.getLastPathSegment();
        String action = uri.getQueryParameter("action");
        String category = uri.getQueryParameter("category");
        String data = uri.getQueryParameter("data");
        String type = uri.getQueryParameter("type");
        String extra = uri.getQueryParameter("extra");
        String flags = uri.getQueryParameter("flags");
        String intentType = uri.getQueryParameter("intentType");
        String requestCode = uri.getQueryParameter("requestCode");
        String callback = uri.getQueryParameter("callback");
        // A missing action gives an intent with a null action; the component, data, category and
        // type below are each applied only when present.
        ret.intent = new Intent(action);
        if (componentPackage != null && componentClass != null) {
            ret.intent.setClassName(componentPackage, componentClass);
        }
        if (data != null) {
            ret.intent.setData(Uri.parse(data));
        }
        if (category != null) {
            ret.intent.addCategory(category);
        }
        if (type != null) {
            ret.intent.setType(type);
        }
        if (extra != null) {
            // Extras are comma-separated key:value[:type] entries, where type is string, int or
            // boolean. Example: "n:3:int,s:hi" gives int 3 and string "hi". A missing value or
            // unknown type throws, and values cannot contain commas or colons.
            for (String keyval : extra.split(",")) {
                String[] toks = keyval.split(":");
                String key = toks[0];
                String value = toks[1];
                String typeHint = null;
                if (toks.length == 3) typeHint = toks[2];
                if (typeHint == null || typeHint.equals("string")) {
                    ret.intent.putExtra(key, value);
                } else if (typeHint.equals("int")) {
                    ret.intent.putExtra(key, Integer.valueOf(value));
                } else if (typeHint.equals("boolean")) {
                    ret.intent.putExtra(key, Boolean.valueOf(value));
                } else {
                    throw new IllegalArgumentException("unexpected type: " + typeHint);
                }
            }
        }
        if (flags != null) {
            try {
                // Flags are a decimal integer; an unparsable value is ignored and leaves the flags
                // as they are.
                ret.intent.setFlags(Integer.parseInt(flags));
            } catch (Exception e) { /* ignore */ }
        }
        if (callback != null) {
            ret.callbackName = callback;
        }
        if (requestCode != null) {
            try {
                // A bad requestCode leaves the default 0.
                ret.requestCode = Integer.parseInt(requestCode);
            } catch (NumberFormatException e) { /* ignore */ }
        }
        // Defaults to ACTIVITY; any value other than activity, broadcast or service throws.
        if (intentType == null || intentType.equals("activity")) {
            ret.componentType = ComponentType.ACTIVITY;
        } else if (intentType.equals("broadcast")) {
            ret.componentType = ComponentType.BROADCAST;
        } else if (intentType.equals("service")) {
            ret.componentType = ComponentType.SERVICE;
        } else {
            throw new IllegalArgumentException("unexpected intentType: " + intentType);
        }
        return ret;
    }

    public static enum ComponentType {
        ACTIVITY, BROADCAST, SERVICE
    }
    
    /**
     * Carries the parsed intent plus how to launch it and which callback and request code to use.
     * The defaults are ACTIVITY and request code 0.
     */
    public static final class IntentSpec {
        public ComponentType componentType = ComponentType.ACTIVITY;
        public Intent intent = null;
        public String callbackName = null;
        public int requestCode = 0;
    }
    
    public static void cancelAllNotifications(Context activity){
        // A null context is a no-op, and failures are printed rather than thrown.
        if(activity != null){
            try{
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            // Falls back to 0 when the package lookup fails; isUpdateAvailable treats 0 as unknown
            // and stops there.
            versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @TargetApi(23)
    public static boolean hasPermission(Context context, String permission) {
        // Calls a level-23 API, so callers gate it with isRuntimePermissionSupported first.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            // Returns "" on lookup failure, which then appears as an empty version at the end of
            // user agents.
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // returns null when the directory can't be created
    public static File getCachesDir(Context context) {
        // Lives under the files dir, which the platform does not purge like the cache dir. mkdir
        // creates only this one level; a plain file named caches makes mkdir fail, and the method
        // returns null.
        File dir = new File(context.getFilesDir(), "caches");
        if ((!dir.exists() || !dir.isDirectory()) && !dir.mkdir()) {
            return null;
        }
        return dir;
    }

    public static File getMenuFile(Context context) {
        return new File(getCachesDir(context), "menu.json");
    }

    public static File getCategoriesFile(Context context) {
        return new File(getCachesDir(context), "categories.json");
    }

    public static File getContentsFile(Context context) {
        return new File(getCachesDir(context), "contents.json");
    }

    public static String[] getMenuJsonUrls(Context context) {
        String path = getMenuJsonPath(context);
        String[] bases = getMenuJsonBaseUrls(context);
        ArrayList<String> list = new ArrayList<>();
        // Each base is joined directly to the path with no slash added, keeping the base order;
        // both come from overridable preferences.
        for (int i = 0; i < bases.length; i++) {
            list.add(bases[i] + path);
        }
        return list.toArray(new String[0]);
    }

    public static String[] getMenuJsonBaseUrls(Context context) {
        // Two bases, each with its own preference override; the update check URLs reuse them.
        String[] bases = {getPrefString(context, "zone_pref_menu_json_base_1", context.getString(R.string.menu_json_base_1)),
                getPrefString(context, "zone_pref_menu_json_base_2", context.getString(R.string.menu_json_base_2))};
        return bases;
    }

    public static String getMenuJsonPath(Context context) {
        return getPrefString(context, "zone_pref_menu_json_path", context.getString(R.string.menu_json_path));
    }

    public static String[] getAppUpdateCheckUrls(Context context) {
        String[] bases = getMenuJsonBaseUrls(context);
        String path = getAppUpdateCheckPath(context);
        // Builds one URL per base, in order, using the update-check path instead of the menu path.
        String[] urls = new String[bases.length];
        for (int i = 0; i < bases.length; i++) {
            urls[i] = bases[i] + path;
        }
        return urls;
    }

    public static String getAppUpdateCheckPath(Context context) {
        return getPrefString(context, "zone_pref_update_check_path", context.getString(R.string.app_update_check_path));
    }

    public static String[] getBillingInfoFilterUrls(Context context) {
        // A null default makes an unset or empty key return null, so the resource array is used;
        // an override gives a single-element array.
        String url = getPrefString(context, "debug_bifilter_url", null);
        return url != null ? new String[]{url} : context.getResources().getStringArray(R.array.billing_info_filter_urls);
    }

    // one week in milliseconds
    public static long getUpdateIntervalMillis(Context context) {
        // The value is stored as a string and parsed, so a non-numeric override throws
        // NumberFormatException; 604800000 is 7 × 86,400,000.
        return Long.parseLong(getPrefString(context, "PREF_KEY_RELOAD_MENU_PERIOD", "604800000"));
    }

    public static boolean isDevBuild(Context context) {
        // Reads zone_pref_use_local_json from the default preferences and defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("zone_pref_use_local_json", false);
    }

    public static boolean isTestServerEnabled(Context context) {
        // Reads zone_pref_disable_json_digest_check and defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("zone_pref_disable_json_digest_check", false);
    }

    // the debug screen's "ignore SSL errors" option
    public static boolean isLegacyMode(Context context) {
        // Defaults to false when the key is unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("zone_pref_ignore_ssl_error", false);
    }

    public static String getDeviceModel(Context context) {
        // Used in the model header; a non-empty override replaces Build.MODEL.
        return getPrefString(context, "zone_pref_build_model", Build.MODEL);
    }

    public static int getConnectTimeoutMillis(Context context) {
        // Fixed at 10000 ms for every context; openUserAgentConnection uses it for both the
        // connect and read timeouts.
        return 10000;
    }

    public static int getShortTimeoutMillis(Context context) {
        // Fixed at 5000 ms regardless of the context passed.
        return 5000;
    }

    public static boolean isDebugMode(Context context) {
        // Always false, for every context.
        return false;
    }

    public static long getGaCategoryPvUpperLimit(Context context) {
        // The resource integer is widened to long for callers that compare it with page-view
        // counts.
        return context.getResources().getInteger(R.integer.zone_ga_category_pv_upper_limit);
    }

    public static String getSummaryApiUrl(Context context) {
        // A non-empty debug override replaces the summary resource URL; the payment-info getter
        // below follows the same rule.
        return getFallbackValue(context, "debug_sbid_if_summary_url", context.getString(R.string.sbid_if_api_summary));
    }

    public static String getPaymentInfoApiUrl(Context context) {
        return getFallbackValue(context, "debug_sbid_if_payment_info_url", context.getString(R.string.sbid_if_api_payment_info));
    }
}
