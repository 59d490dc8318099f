/*
 * Builds a debug settings screen when the activity is created, adding four categories of
 * preferences below the entries the base class inflates: billing info, payment status, point info,
 * and the restricted/comfort mode setting. Most entries are URL text fields with keys, so the
 * preference framework saves their text itself; their listeners only refresh the summary, which
 * shows unchangedText when the value is blank or equals the resource default. The billing
 * expiration field has no key and writes its own long value instead. The clear rows delegate to
 * AppUtils, and the last-updated rows read their timestamps once, when the screen is built.
 */
package jp.norvemex.mb.dtm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import jp.norvemex.mb.util.AppUtils;

public class ApiDebugFragment extends BasePreferenceFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException if the host is any other activity; the reference is
        // final because the anonymous listeners below capture it.
        final DataUsageBaseActivity activity = (DataUsageBaseActivity)getActivity();
        // The root already holds the entries from R.xml.preference, because the base class
        // inflates them in onCreate, which runs before onActivityCreated, so every category here
        // is appended after them.
        PreferenceScreen rootPrefScreen = getPreferenceScreen();

        // 請求情報関連
        {
            PreferenceCategory prefCategory = new PreferenceCategory(activity);
            prefCategory.setTitle("請求情報");
            // The category joins the root before any child is added, so each child attaches to a
            // hierarchy that already has a preference manager to read and store its value through.
            rootPrefScreen.addPreference(prefCategory);

            // The summary compares the URL AppUtils currently resolves with the built-in resource
            // URL; a match shows unchangedText, and anything else shows the URL itself.
            String baseUrl = AppUtils.getSummaryApiUrl(activity);
            final String defaultUrl = getString(R.string.sbid_if_api_summary);
            {
                EditTextPreference editTextPref = new EditTextPreference(activity);
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                // The key makes the framework store the accepted text in shared preferences under
                // this name; the listener only changes what is displayed.
                editTextPref.setKey("debug_sbid_if_summary_url");
                editTextPref.setTitle("請求情報 URL");
                editTextPref.setSummary(defaultUrl.equals(baseUrl) ? unchangedText : baseUrl);
                editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning true means an empty string is stored as well; only the summary
                        // falls back to unchangedText.
                        String url = newValue.toString();
                        // 文字列が空の場合は、デフォルトの状態にする
                        preference.setSummary("".equals(url) ? unchangedText : url);
                        return true;
                    }
                });
                prefCategory.addPreference(editTextPref);
            }

            {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                // Long.MIN_VALUE marks an absent expiration, so the summary reads unchangedText
                // and no default is seeded; any stored value, even 0 or a negative one, is shown
                // as is.
                long exp = prefs.getLong("debug_billing_info_expiration", Long.MIN_VALUE);

                // Unlike the URL fields this one has no key, so the framework neither loads nor
                // saves it, and the listener writes the long itself.
                EditTextPreference editTextPref = new EditTextPreference(activity);
                // The keyboard offers a decimal point, but the parsing below accepts whole numbers
                // only.
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editTextPref.setTitle("請求情報有効期限（ミリ秒）");
                if (exp != Long.MIN_VALUE) {
                    editTextPref.setSummary(String.valueOf(exp));
                    // Seeding the default before the field is added makes the edit dialog open on
                    // the stored number, since a preference without a key takes its initial text
                    // from the default value.
                    editTextPref.setDefaultValue(String.valueOf(exp));
                } else {
                    editTextPref.setSummary(unchangedText);
                }

                editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final SharedPreferences.Editor prefsEditor = prefs.edit();
                        String newExp = newValue.toString();

                        // An empty entry removes the key, which puts the field back in the unset
                        // state that reads as Long.MIN_VALUE on the next build.
                        if ("".equals(newExp)) {
                            preference.setSummary(unchangedText);
                            prefsEditor.remove("debug_billing_info_expiration");
                        } else {
                            long expValue;
                            try {
                                // For example "86400000" is stored as that long, while "1.5" or a
                                // number beyond the long range throws, the change is refused, and
                                // the summary and stored value stay as they were.
                                expValue = Long.parseLong(newExp);
                            } catch (NumberFormatException e) {
                                // 整数として解釈できない入力は受け付けない
                                return false;
                            }
                            preference.setSummary(newExp);
                            prefsEditor.putLong("debug_billing_info_expiration", expValue);
                        }
                        // Both the remove branch and the put branch reach this asynchronous write;
                        // a failed parse returns before it.
                        prefsEditor.apply();

                        return true;
                    }
                });
                prefCategory.addPreference(editTextPref);
            }

            {
                Preference pref = new Preference(activity);
                pref.setTitle("請求情報をクリアする");
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The timestamp row below is read only when the screen is built, so its
                        // summary does not change after this click until the screen is recreated.
                        AppUtils.clearBillingInfoPrefs(activity);
                        return true;
                    }
                });
                prefCategory.addPreference(pref);
            }

            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                Preference pref = new Preference(activity);
                pref.setTitle("請求情報最終更新日時");
                // A missing timestamp reads as 0, and it or any non-positive value shows a dash
                // instead of a formatted time.
                long ts = prefs.getLong("sbif_billing_updated", 0L);
                if (ts > 0L) {
                    pref.setSummary(AppUtils.formatTimestamp(ts));
                } else {
                    pref.setSummary("-");
                }
                prefCategory.addPreference(pref);
            }

        }

        // 支払い状況
        {
            PreferenceCategory prefCategory = new PreferenceCategory(activity);
            prefCategory.setTitle("支払い状況");
            rootPrefScreen.addPreference(prefCategory);

            // Same display rule as the billing URL: unchangedText when AppUtils resolves the
            // resource default.
            String baseUrl = AppUtils.getPaymentInfoApiUrl(activity);
            final String defaultUrl = getString(R.string.sbid_if_api_payment_info);
            {
                EditTextPreference editTextPref = new EditTextPreference(activity);
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                editTextPref.setKey("debug_sbid_if_payment_info_url");
                editTextPref.setTitle("支払い状況 URL");
                editTextPref.setSummary(defaultUrl.equals(baseUrl) ? unchangedText : baseUrl);
                editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String url = newValue.toString();
                        // 文字列が空の場合は、デフォルトの状態にする
                        preference.setSummary("".equals(url) ? unchangedText : url);
                        return true;
                    }
                });
                prefCategory.addPreference(editTextPref);
            }
        }

        // ポイント情報
        {
            PreferenceCategory prefCategory = new PreferenceCategory(activity);
            prefCategory.setTitle("ポイント情報");
            rootPrefScreen.addPreference(prefCategory);

            // ポイント取得
            String baseUrl = AppUtils.getPointInfoApiUrl(activity);
            final String defaultUrl = getString(R.string.sbif_api_get_point_info);
            {
                EditTextPreference editTextPref = new EditTextPreference(activity);
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                editTextPref.setKey("debug_sbid_if_get_point_info_url");
                editTextPref.setTitle("ポイント情報 URL");
                editTextPref.setSummary(defaultUrl.equals(baseUrl) ? unchangedText : baseUrl);
                editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String url = newValue.toString();
                        // 文字列が空の場合は、デフォルトの状態にする
                        preference.setSummary("".equals(url) ? unchangedText : url);
                        return true;
                    }
                });
                prefCategory.addPreference(editTextPref);
            }

            // ポイント使用
            String baseUsePointUrl = AppUtils.getUsePointApiUrl(activity);
            // The point-use URL has its own pair of current and default values, compared the same
            // way.
            final String defaultUsePointUrl = getString(R.string.sbif_api_use_point);
            {
                EditTextPreference editTextPref = new EditTextPreference(activity);
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                editTextPref.setKey("debug_sbif_use_point_url");
                editTextPref.setTitle("ポイント使用 URL");

                editTextPref.setSummary(defaultUsePointUrl.equals(baseUsePointUrl) ? unchangedText : baseUsePointUrl);
                editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String url = newValue.toString();
                        // 文字列が空の場合は、デフォルトの状態にする
                        preference.setSummary("".equals(url) ? unchangedText : url);
                        return true;
                    }
                });
                prefCategory.addPreference(editTextPref);
            }

            {
                // The summary shows unchangedText when the activity's current access interval
                // equals its refresh interval, and the number otherwise.
                long curLimit = activity.getAccessIntervalMillis();
                EditTextPreference editTextPref = new EditTextPreference(activity);
                // Only digits are offered; the listener does no parsing, so the text, empty
                // included, is stored as a string under the key.
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                editTextPref.setKey("debug_point_info_swipe_refresh_limit");
                editTextPref.setTitle("引っ張って更新を制限する時間の長さ（ミリ秒）");
                editTextPref.setSummary(curLimit == activity.getRefreshInterval() ? unchangedText : String.valueOf(curLimit));
                editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String limit = newValue.toString();
                        preference.setSummary("".equals(limit) ? unchangedText : limit);
                        return true;
                    }
                });
                prefCategory.addPreference(editTextPref);
            }

            {
                Preference pref = new Preference(activity);
                pref.setTitle("ポイント情報をクリアする");
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // As with the billing clear row, the last-updated row below keeps its
                        // summary until the screen is rebuilt.
                        AppUtils.clearPointInfoPrefs(activity);
                        return true;
                    }
                });
                prefCategory.addPreference(pref);
            }

            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                Preference pref = new Preference(activity);
                pref.setTitle("ポイント情報最終更新日時");
                // Same rule as the billing row: a 0 or missing timestamp shows a dash.
                long timestamp = prefs.getLong("sbif_point_info_updated", 0L);
                if (timestamp > 0L) {
                    pref.setSummary(AppUtils.formatTimestamp(timestamp));
                } else {
                    pref.setSummary("-");
                }
                prefCategory.addPreference(pref);
            }
        }

        // 制限/快適モード設定
        {
            PreferenceCategory prefCategory = new PreferenceCategory(activity);
            prefCategory.setTitle("制限/快適モード設定");
            rootPrefScreen.addPreference(prefCategory);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            // 取得
            String baseUrl = prefs.getString("debug_data_charge_get_setting_url", "");
            // Here the stored text is read straight from shared preferences with an empty default,
            // so a key that was never set, an empty entry and a value equal to the resource URL
            // all show unchangedText.
            final String defaultUrl = getString(R.string.sbif_api_data_charge_current_setting);
            {
                EditTextPreference editTextPref = new EditTextPreference(activity);
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                editTextPref.setKey("debug_data_charge_get_setting_url");
                editTextPref.setTitle("制限/快適モード設定取得 URL");
                editTextPref.setSummary("".equals(baseUrl) || defaultUrl.equals(baseUrl) ? unchangedText : baseUrl);
                editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String url = newValue.toString();
                        // 文字列が空の場合は、デフォルトの状態にする
                        preference.setSummary("".equals(url) ? unchangedText : url);
                        return true;
                    }
                });
                prefCategory.addPreference(editTextPref);
            }

            // 変更
            baseUrl = prefs.getString("debug_data_charge_set_setting_url", "");
            // baseUrl is reused for the change-setting key, which is read and compared the same
            // way.
            final String defaultSettingUrl = getString(R.string.sbif_api_data_charge_change_setting);
            {
                EditTextPreference editTextPref = new EditTextPreference(activity);
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                editTextPref.setKey("debug_data_charge_set_setting_url");
                editTextPref.setTitle("制限/快適モード設定変更 URL");
                editTextPref.setSummary("".equals(baseUrl) || defaultSettingUrl.equals(baseUrl) ? unchangedText : baseUrl);
                editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String url = newValue.toString();
                        // 文字列が空の場合は、デフォルトの状態にする
                        preference.setSummary("".equals(url) ? unchangedText : url);
                        return true;
                    }
                });
                prefCategory.addPreference(editTextPref);
            }
        }
    }
}
