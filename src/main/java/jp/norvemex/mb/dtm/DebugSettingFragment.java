/*
 * Builds a debug settings screen in code, in three groups. The first group has two buttons, each
 * asking for confirmation in a dialog: one writes a fixed set of service URLs, an auth scope and a
 * key flag into the default SharedPreferences, and the other removes those same keys. The second
 * group opens one separate debug activity per entry. The third group holds one checkbox that
 * stores a flag in the same preferences. Nothing here restarts the app, so the URL changes only
 * matter once other code reads those keys again.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Works only in an activity that is a DataUsageBaseActivity, because onActivityCreated casts the
 * host to that type.
 */
public class DebugSettingFragment extends BasePreferenceFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException in any other host. This activity is the Context for
        // every preference and dialog below, and it is captured by the anonymous listeners.
        final DataUsageBaseActivity activity = (DataUsageBaseActivity) getActivity();

        // This must return a non-null screen at this point; otherwise the first addPreference
        // below throws.
        final PreferenceScreen rootScreen = getPreferenceScreen();

        final PreferenceCategory oneBatch = new PreferenceCategory(activity);
        oneBatch.setTitle("一括設定");
        // Each category is added to the root before any child is added to it. A PreferenceGroup
        // passes its PreferenceManager on to the children it adds, so adding children to a
        // detached category can fail.
        rootScreen.addPreference(oneBatch);

        final Preference production = new Preference(activity);
        production.setTitle("本番ロード");
        production.setSummary("本番のURLを設定する（再起動が必要）");
        // A click only opens the confirmation dialog; the preferences change only when the
        // positive button is pressed. Cancel passes a null listener, so it just closes the dialog.
        production.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(activity)
                        .setMessage("よろしいですか？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each key is written into the default SharedPreferences file, the
                                // same file the reset button and the HTTPS checkbox use.
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                                SharedPreferences.Editor e = settings.edit();
                                // These 24 entries (23 strings and one boolean) must stay in step
                                // with the 24 removals in the reset handler. A key added here but
                                // not there would survive a reset.
                                e.putString("zone_pref_menu_json_base_1", "https://plus1.content.example/");
                                e.putString("zone_pref_menu_json_base_2", "https://plus2.content.example/");
                                e.putString("zone_pref_menu_json_path", "index.php/zoneapi/ph45/list.json");
                                e.putString("zone_pref_do_customer_traffic_state_api_url", "https://ifapi.auth.example/sgw/sbplus/GetCustomerTrafficState");
                                e.putString("zone_pref_do_speed_limit_reserve_api_url", "https://ifapi.auth.example/sgw/sbplus/SpeedLimitReserve");
                                e.putString("zone_pref_do_speed_limit_apply_api_url", "https://ifapi.auth.example/sgw/sbplus/SpeedLimitApply");
                                e.putString("zone_pref_do_speed_limit_cancel_api_url", "https://ifapi.auth.example/sgw/sbplus/SpeedLimitCancel");
                                e.putString("debug_sbid_if_summary_url", "https://ifapi.auth.example/sgw/sbplus/GetBillingInfo");
                                e.putString("debug_sbid_if_payment_info_url", "https://ifapi.auth.example/sgw/sbplus/GetPaymentData");
                                e.putString("debug_sbid_if_get_point_info_url", "https://ifapi.auth.example/sgw/sbplus/GetPoint");
                                e.putString("debug_sbif_use_point_url", "https://ifapi.auth.example/sgw/sbplus/UsePoint");
                                e.putString("debug_data_charge_get_setting_url", "https://ifapi.auth.example/sgw/sbplus/GetUseDataConfiguration");
                                e.putString("debug_data_charge_set_setting_url", "https://ifapi.auth.example/sgw/sbplus/UpdateUseDataConfiguration");
                                e.putString("debug_bifilter_url", "https://plus1.content.example/static_docs/billinginfoReference.json");
                                // The five numbered SSO keys get authorization, token, check-token
                                // and temporary-token endpoints. p2 and p3 are given the same
                                // value.
                                e.putString("jp.norvemex.mb.sbm_sso.p1", "https://id.auth.example/sbid_auth/type1/2.0/authorization.php");
                                e.putString("jp.norvemex.mb.sbm_sso.p2", "https://ifapi.auth.example/sbid/2.0/sbid_token_endpoint/token");
                                e.putString("jp.norvemex.mb.sbm_sso.p3", "https://ifapi.auth.example/sbid/2.0/sbid_token_endpoint/token");
                                e.putString("jp.norvemex.mb.sbm_sso.p4", "https://ifapi.auth.example/sbid/2.0/sbid_token_endpoint/checktoken");
                                e.putString("jp.norvemex.mb.sbm_sso.p5", "https://id.auth.example/sbid_auth/type1/2.0/temporarytoken.php");
                                e.putString("debug_sbid_scope", "openid sbplus");
                                // Unlike the literal URLs above, the three FIDO URLs come from
                                // string resources. The resource values therefore decide what is
                                // stored.
                                e.putString("debug_fido_registration_url", getString(R.string.sb_fido_pro_registration_function_url));
                                e.putString("debug_fido_deregistration_url", getString(R.string.sb_fido_pro_deregistration_function_url));
                                e.putString("debug_fido_authentication_url", getString(R.string.sb_fido_pro_authentication_url));
                                // This boolean is stored next to the URLs and is removed by the
                                // reset together with them.
                                e.putBoolean("debug_sbid_use_production_key", true);
                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background, so the listener does not block the UI
                                // thread.
                                e.apply();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // Returning false reports the click as not consumed, so the framework goes on with
                // its default handling. These preferences have no intent set.
                return false;
            }
        });
        oneBatch.addPreference(production);

        final Preference reset = new Preference(activity);
        reset.setTitle("リセット");
        reset.setSummary("URLを初期設定に戻す（再起動が必要）");
        // Shows the same confirmation dialog as the production button, but removes keys instead of
        // writing them.
        reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(activity)
                        .setMessage("よろしいですか？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removing a key leaves no stored value, so any reader falls back
                                // to its own default. No replacement value is written.
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                                SharedPreferences.Editor e = settings.edit();
                                // This is the same key list, in the same order, as the production
                                // writes. Keeping the two lists aligned line for line makes a
                                // missing key easy to spot.
                                e.remove("zone_pref_menu_json_base_1");
                                e.remove("zone_pref_menu_json_base_2");
                                e.remove("zone_pref_menu_json_path");
                                e.remove("zone_pref_do_customer_traffic_state_api_url");
                                e.remove("zone_pref_do_speed_limit_reserve_api_url");
                                e.remove("zone_pref_do_speed_limit_apply_api_url");
                                e.remove("zone_pref_do_speed_limit_cancel_api_url");
                                e.remove("debug_sbid_if_summary_url");
                                e.remove("debug_sbid_if_payment_info_url");
                                e.remove("debug_sbid_if_get_point_info_url");
                                e.remove("debug_sbif_use_point_url");
                                e.remove("debug_data_charge_get_setting_url");
                                e.remove("debug_data_charge_set_setting_url");
                                e.remove("debug_bifilter_url");
                                e.remove("jp.norvemex.mb.sbm_sso.p1");
                                e.remove("jp.norvemex.mb.sbm_sso.p2");
                                e.remove("jp.norvemex.mb.sbm_sso.p3");
                                e.remove("jp.norvemex.mb.sbm_sso.p4");
                                e.remove("jp.norvemex.mb.sbm_sso.p5");
                                e.remove("debug_sbid_scope");
                                e.remove("debug_fido_registration_url");
                                e.remove("debug_fido_deregistration_url");
                                e.remove("debug_fido_authentication_url");
                                e.remove("debug_sbid_use_production_key");
                                // Like the writes, the removals are applied in the background, and
                                // nothing is restarted here.
                                e.apply();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return false;
            }
        });
        oneBatch.addPreference(reset);

        // Every entry in this category follows one pattern: a Preference with a title and no key,
        // whose click starts one dedicated debug activity.
        final PreferenceCategory detail = new PreferenceCategory(activity);
        detail.setTitle("詳細設定");
        rootScreen.addPreference(detail);

        final Preference zone = new Preference(activity);
        zone.setTitle("コンテンツ・メニュー JSON");
        zone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The Intent is built on the captured host activity. startActivity here is the
                // fragment's own method.
                startActivity(new Intent(activity, DebugSettingZoneServerActivity.class));
                // Returning true marks the click as handled, so the framework does no further
                // processing of it.
                return true;
            }
        });
        detail.addPreference(zone);

        // Each entry in this group starts a different activity. Adding one means repeating this
        // block with a new title and activity class.
        final Preference speedLimit = new Preference(activity);
        speedLimit.setTitle("速度制限API");
        speedLimit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, DebugSettingSpeedLimitActivity.class));
                return true;
            }
        });
        detail.addPreference(speedLimit);

        final Preference msbAuth = new Preference(activity);
        // The title text is only a label. Which screen opens is decided by the activity class in
        // the Intent below.
        msbAuth.setTitle("My Carrier認証(SSO/FIDO/Dialog005)");
        msbAuth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, DebugSettingMSBAuthActivity.class));
                return true;
            }
        });
        detail.addPreference(msbAuth);

        final Preference commonIf = new Preference(activity);
        commonIf.setTitle("Carrier共通IF");
        commonIf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, DebugSettingCommonApiActivity.class));
                return true;
            }
        });
        detail.addPreference(commonIf);

        // This entry follows the same pattern and opens the web page URL settings activity.
        final Preference msbWeb = new Preference(activity);
        msbWeb.setTitle("My Carrier Webページ URL");
        msbWeb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, DebugSettingMSBWebActivity.class));
                return true;
            }
        });
        detail.addPreference(msbWeb);

        // Opens the activity for URLs not covered by the entries above.
        final Preference miscUrls = new Preference(activity);
        miscUrls.setTitle("その他URL");
        miscUrls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, DebugSettingMiscUrlsActivity.class));
                return true;
            }
        });
        detail.addPreference(miscUrls);

        // Opens the activity for background update settings.
        final Preference autoUpdate = new Preference(activity);
        autoUpdate.setTitle("バックグラウンド更新関連");
        autoUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, DebugSettingAutoUpdateActivity.class));
                return true;
            }
        });
        detail.addPreference(autoUpdate);

        // Opens the activity for device information.
        final Preference phoneInfo = new Preference(activity);
        phoneInfo.setTitle("端末情報");
        phoneInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, DebugSettingPhoneInfoActivity.class));
                return true;
            }
        });
        detail.addPreference(phoneInfo);

        // Opens the activity for the message feature; it is the last entry in the detail group.
        final Preference message = new Preference(activity);
        message.setTitle("メッセージ機能");
        message.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, DebugSettingMessageActivity.class));
                return true;
            }
        });
        detail.addPreference(message);


        // The third category holds the only preference on this screen with a key, so it is the
        // only one that saves its own value.
        final PreferenceCategory httpsSetting = new PreferenceCategory(activity);
        httpsSetting.setTitle("HTTPS設定");
        rootScreen.addPreference(httpsSetting);

        final CheckBoxPreference ignoreHttpsErrors = new CheckBoxPreference(activity);
        // Because a key is set, the checkbox stores its checked state as a boolean under this key
        // in the default SharedPreferences, the same file the batch buttons edit. Other code can
        // read the flag there.
        ignoreHttpsErrors.setKey("zone_pref_ignore_ssl_error");
        ignoreHttpsErrors.setTitle("エラーを無視して接続する");
        // The default is used only when no value is stored under the key yet. A fresh install
        // therefore starts with the box unchecked.
        ignoreHttpsErrors.setDefaultValue(false);
        // A change listener must return true for the new value to be saved. Returning false would
        // make the checkbox reject every toggle.
        ignoreHttpsErrors.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Every new value is accepted with no checks, so this listener behaves the same as
                // having no listener.
                return true;
            }
        });
        // The reset button does not remove this key, so the checkbox keeps its state across a URL
        // reset.
        httpsSetting.addPreference(ignoreHttpsErrors);
    }
}
