/*
 * Builds a developer settings screen entirely in code. onCreate creates the root screen, then adds
 * categories in a fixed order and fills each with rows that either display a stored value or let
 * the user override an endpoint, flag, number or device identifier. Most editable rows follow one
 * pattern: the summary shows the current value, and on change the row writes through a Util setter
 * and re-reads the matching getter, so the summary shows what the getter now returns. Some rows
 * bypass Util and write default shared preferences directly, and one also assigns a static
 * AppConst flag. addAuthPreferences needs the root screen to be set already, and its category
 * appears wherever it is called in the sequence.
 */
package jp.norvemex.mb.dtm;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.norvemex.mb.util.Util;

/**
 * This is the debug settings screen, built entirely in code. Each row either shows a value or
 * writes an override through Util, AppConst or shared preferences. Rows
 * appear in the order they are added.
 */
public class ZonePreferenceDebugSettingActivity extends BasePreferenceActivity {
    //プレファレンスキー
    private static final String KEY_SBID_IF_SUMMARY_URL = "debug_sbid_if_summary_url";
    /**
     * Serves as the payment-info row's key, so after an accepted edit the framework also stores
     * the typed text under this name, in addition to the Util setter call made by the listener.
     */
    private static final String KEY_SBID_IF_PAYMENT_INFO_URL = "debug_sbid_if_payment_info_url";
    /**
     * Name in default shared preferences for the expiration override. The expiration row has no
     * key of its own, so only its listener writes here, as a long, and onCreate reads it back with
     * Long.MIN_VALUE meaning not set.
     */
    private static final String KEY_SBID_IF_BILLING_INFO_EXPIRATION = "debug_billing_info_expiration";
    /**
     * Summary label meaning "not changed". It is shown when a row's resolved value equals its
     * resource default or is absent, so an active override stands out from the built-in value.
     */
    private static final String VIEW_TEXT_CHANGLE = "変更しない";

    /**
     * Builds every row in one pass. Each block reads its current value once, so summaries are a
     * snapshot taken when the activity is created and are refreshed afterwards only by that row's
     * own listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: getPreferenceManager and setPreferenceScreen below rely on the activity
        // having been set up by its superclass.
        super.onCreate(savedInstanceState);

        setTitle("DEBUG設定");

        // プリファレンス関係の親画面
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        preferenceScreen.setTitle("DEBUG設定");
        // The root screen is installed before any category is added. addAuthPreferences later
        // reaches it through getPreferenceScreen, which has nothing to return until this call.
        setPreferenceScreen(preferenceScreen);

        // debug情報のプリファレンス
        PreferenceCategory categoryDebugInfo = new PreferenceCategory(this);
        categoryDebugInfo.setTitle("DEBUG情報");
        // Each category is attached to the screen before rows are added to it. Rows then join a
        // group already linked to the preference manager, which keyed rows need in order to load
        // persisted values and apply defaults.
        preferenceScreen.addPreference(categoryDebugInfo);

        {
            // モデル情報を取得するプリファレンス
            final Preference prefBuild = new Preference(this);
            prefBuild.setTitle("Build.MODEL");
            prefBuild.setSummary(Build.MODEL);
            // Read-only row: it has no key and cannot be selected, so it only displays the real
            // model string and never stores anything.
            prefBuild.setSelectable(false);
            categoryDebugInfo.addPreference(prefBuild);
        }
        {
            // Deviceモデルの編集用プリファレンス
            final EditTextPreference prefDeviceModel = new EditTextPreference(this);
            // Because the row is keyed, after the listener returns true the framework also
            // persists the typed text under this key, and the dialog reopens with that text.
            prefDeviceModel.setKey("zone_pref_build_model");
            prefDeviceModel.setTitle("偽装するBuild.MODEL");
            // The summary shows the model that Util currently resolves, which may be an override.
            // The default below is the real Build.MODEL and applies only while nothing is stored
            // under the key.
            prefDeviceModel.setSummary(Util.getDeviceModel(getBaseContext()));
            prefDeviceModel.setDefaultValue(Build.MODEL);
            // onPreferenceChange runs before the framework saves the value. The listener therefore
            // pushes the text through the Util setter and then re-reads it with the getter, so the
            // summary shows what Util.getDeviceModel returns after the write, not simply the raw
            // input.
            prefDeviceModel.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // モデルを置換する
                    Util.setDeviceModel(ZonePreferenceDebugSettingActivity.this, (String)newValue);
                    // 現在のモデルを表示
                    preference.setSummary(Util.getDeviceModel(getBaseContext()));
                    // Returning true lets the framework persist the new text. Returning false
                    // would leave both the stored value and the dialog text as they were.
                    return true;
                }
            });
            categoryDebugInfo.addPreference(prefDeviceModel);
        }

        // debug情報のプリファレンス
        PreferenceCategory categoryDebug = new PreferenceCategory(this);
        categoryDebug.setTitle("DEBUG設定");
        preferenceScreen.addPreference(categoryDebug);

        {
            // 検索APIのURLをテスト用に変更するためのプリファレンス
            final EditTextPreference prefSearchApiUrl = new EditTextPreference(this);
            prefSearchApiUrl.setKey("zone_pref_search_api_url");
            prefSearchApiUrl.setTitle("検索 API の URL");
            //Editモードの設定
            prefSearchApiUrl.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // The URI input type only changes the soft keyboard layout. This row validates
            // nothing, so any string typed here reaches Util.setSearchApiUrl.
            prefSearchApiUrl.setSummary(Util.getSearchApiUrl(getBaseContext()));
            // The default comes from the built-in resource rather than from Util. A first-time
            // dialog therefore opens with the resource URL even when Util resolves something else.
            prefSearchApiUrl.setDefaultValue(getBaseContext().getResources().getString(R.string.search_api_url));
            prefSearchApiUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 検索APIのURLを書き換える
                    Util.setSearchApiUrl(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 現在の設定を表示
                    preference.setSummary(Util.getSearchApiUrl(getBaseContext()));
                    return true;
                }
            });
            categoryDebug.addPreference(prefSearchApiUrl);
        }

        {
            // HTTP接続の Timeout を変更するためのプリファレンス
            final EditTextPreference prefConnectTimeout = new EditTextPreference(this);
            prefConnectTimeout.setKey("zone_pref_http_timeout_msec");
            prefConnectTimeout.setTitle("HTTP接続タイムアウト（ミリ秒）");
            // The summary is the numeric timeout rendered as text. No default value is set, so the
            // dialog opens empty until an accepted edit has been persisted under the key.
            prefConnectTimeout.setSummary(String.valueOf(Util.getConnectTimeoutMillis(getBaseContext())));
            prefConnectTimeout.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // タイムアウトを書き換える
                    try {
                        // Integer.parseInt runs before the setter, so malformed text never reaches
                        // Util. For example, "15000" stores 15000 ms, while "15 000", "" or "abc"
                        // throw before anything is written.
                        Util.setConnectTimeoutMillis(ZonePreferenceDebugSettingActivity.this, Integer.parseInt((String) newValue));
                    } catch (NumberFormatException e) {
                        // Rejecting the change keeps the previously stored text, and the summary
                        // stays as it was because the later setSummary is never reached.
                        return false;
                    }
                    // 現在の設定を表示
                    preference.setSummary(String.valueOf(Util.getConnectTimeoutMillis(getBaseContext())));
                    return true;
                }
            });
            categoryDebug.addPreference(prefConnectTimeout);
        }

        ///////////////////////////////////////////////////////////////////
        // json ダウンロード用
        PreferenceCategory categoryDownload = new PreferenceCategory(this);
        categoryDownload.setTitle("コンテンツ・メニュー JSON");
        preferenceScreen.addPreference(categoryDownload);

        {
            // ローカルファイルを利用するプリファレンス
            final CheckBoxPreference prefUseLocal = new CheckBoxPreference(this);
            // The framework stores the checkbox state under this key as a boolean. The listener
            // also forwards the new state to Util, because the framework writes only after the
            // listener returns.
            prefUseLocal.setKey("zone_pref_use_local_json");
            prefUseLocal.setTitle("Fixture を利用する");
            prefUseLocal.setSummary("ON → OFF 切り替えでリロード");
            prefUseLocal.setDefaultValue(false);
            prefUseLocal.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // For a checkbox row newValue arrives as a Boolean, which is the type this
                    // cast expects.
                    Util.setUseLocalJson(getBaseContext(), (Boolean)newValue);
                    return true;
                }
            });
            categoryDownload.addPreference(prefUseLocal);
        }

        {
            // ダイジェスト検査を行わないプリファレンス
            final CheckBoxPreference prefDisableDigest = new CheckBoxPreference(this);
            // This row has no listener, so toggling it only changes the boolean stored under this
            // key, which defaults to false.
            prefDisableDigest.setKey("zone_pref_disable_json_digest_check");
            prefDisableDigest.setTitle("JSONのハッシュ値チェック無効化");
            prefDisableDigest.setSummary("受信したJSONのハッシュ値チェックを無効化する");
            prefDisableDigest.setDefaultValue(false);
            categoryDownload.addPreference(prefDisableDigest);
        }

        {
            // JSON URLのベースの変更用プリファレンス
            final EditTextPreference prefEditBase1 = new EditTextPreference(this);
            prefEditBase1.setKey("zone_pref_menu_json_base_1");
            prefEditBase1.setTitle("JSON APIサーバ1");
            //Editモードの設定
            prefEditBase1.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // デフォルト値取得
            String val = Util.getMenuJsonBaseUrls(getApplicationContext())[0];
            // When the resolved URL equals the built-in resource, the row shows the unchanged
            // label and gets no default. Only an override becomes both the summary and the
            // dialog's default. For example, a value identical to R.string.menu_json_base_1 shows
            // the label, and any other string shows itself.
            if (getString(R.string.menu_json_base_1).equals(val)) {
                prefEditBase1.setSummary(VIEW_TEXT_CHANGLE);
            } else {
                prefEditBase1.setSummary(val);
                prefEditBase1.setDefaultValue(val);
            }
            prefEditBase1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // ベースURLを保存
                    Util.setMenuJsonBaseUrl1(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getMenuJsonBaseUrls(getBaseContext())[0]);
                    return true;
                }
            });
            categoryDownload.addPreference(prefEditBase1);
        }

        {
            // JSON URLのベースの変更用プリファレンス
            final EditTextPreference prefEditBase2 = new EditTextPreference(this);
            prefEditBase2.setKey("zone_pref_menu_json_base_2");
            prefEditBase2.setTitle("JSON APIサーバ2");
            //Editモードの設定
            prefEditBase2.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // デフォルト値取得
            String val = Util.getMenuJsonBaseUrls(getApplicationContext())[1];
            // Applies the same override-or-label test as server 1, against the second resource
            // string and the second array slot.
            if (getString(R.string.menu_json_base_2).equals(val)) {
                prefEditBase2.setSummary(VIEW_TEXT_CHANGLE);
            } else {
                prefEditBase2.setSummary(val);
                prefEditBase2.setDefaultValue(val);
            }
            prefEditBase2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // ベースURLを保存
                    Util.setMenuJsonBaseUrl2(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getMenuJsonBaseUrls(getBaseContext())[1]);
                    return true;
                }
            });
            categoryDownload.addPreference(prefEditBase2);
        }

        {
            // JSON URLのパスの変更用プリファレンス
            final EditTextPreference prefEditPath = new EditTextPreference(this);
            prefEditPath.setKey("zone_pref_menu_json_path");
            prefEditPath.setTitle("API メニューデータパス");
            //Editモードの設定
            prefEditPath.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // デフォルト値取得
            String val = Util.getMenuJsonPath(getApplicationContext());
            // Here the resolved value is compared with R.string.menu_json_path: an equal string
            // shows the label, and any other string becomes both summary and default.
            if (getString(R.string.menu_json_path).equals(val)) {
                prefEditPath.setSummary(VIEW_TEXT_CHANGLE);
            } else {
                prefEditPath.setSummary(val);
                prefEditPath.setDefaultValue(val);
            }
            prefEditPath.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // パスを保存
                    Util.setMenuJsonPath(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getMenuJsonPath(getBaseContext()));
                    return true;
                }
            });
            categoryDownload.addPreference(prefEditPath);
        }

        {
            // アプリ更新チェックパスの変更用プリファレンス
            final EditTextPreference prefEditPath = new EditTextPreference(this);
            // The local name prefEditPath is reused, but each brace block has its own scope, so
            // this is a separate row from the menu-path row above and is stored under a different
            // key.
            prefEditPath.setKey("zone_pref_update_check_path");
            prefEditPath.setTitle("API アプリ更新チェックパス");
            //Editモードの設定
            prefEditPath.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // デフォルト値取得
            String val = Util.getAppUpdateCheckPath(getApplicationContext());
            // Applies the same override-or-label test against R.string.app_update_check_path
            // before the listener is attached.
            if (getString(R.string.app_update_check_path).equals(val)) {
                prefEditPath.setSummary(VIEW_TEXT_CHANGLE);
            } else {
                prefEditPath.setSummary(val);
                prefEditPath.setDefaultValue(val);
            }
            prefEditPath.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // パスを保存
                    Util.setAppUpdateCheckPath(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getAppUpdateCheckPath(getBaseContext()));
                    return true;
                }
            });
            categoryDownload.addPreference(prefEditPath);
        }

        {
            // remapImageUrl を無効化するためのプリファレンス
            final CheckBoxPreference prefRemapImageUrl = new CheckBoxPreference(this);
            prefRemapImageUrl.setKey("zone_pref_disable_remap_image");
            prefRemapImageUrl.setTitle("イメージのリマップを抑制");
            // No summary is set, so this row shows only its title and checkbox state. The listener
            // below hands the new state to Util.
            prefRemapImageUrl.setDefaultValue(false);
            prefRemapImageUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Util.setDisableRemapImageUrl(getBaseContext(), (Boolean)newValue);
                    return true;
                }
            });
            categoryDownload.addPreference(prefRemapImageUrl);
        }

        {
            // キャッシュをクリアするプリファレンス
            final Preference prefClearCache = new Preference(this);
            prefClearCache.setTitle("キャッシュをクリア");
            prefClearCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cache is cleared first, and then a dialog tells the user to restart.
                    // Nothing here restarts or reloads the app.
                    Util.clearCache(ZonePreferenceDebugSettingActivity.this);
                    Util.showDialog(ZonePreferenceDebugSettingActivity.this, "キャッシュをクリアしました。アプリを再起動してください。");
                    return true;
                }
            });
            categoryDownload.addPreference(prefClearCache);
        }

        // バックグラウンド関係
        PreferenceCategory categoryBackground = new PreferenceCategory(this);
        categoryBackground.setTitle("バックグラウンド更新関連");
        preferenceScreen.addPreference(categoryBackground);

        {
            // 更新予定時刻を表示するためのプレファレンス
            Preference prefUpdateTime = new Preference(this);
            prefUpdateTime.setTitle("更新予定時刻");
            // Reads the private "pref" file, not default shared preferences, so these background
            // values are kept apart from the keyed rows on this screen.
            SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
            final String FEED_REFRESH_TIME_IN_DAY = "feed_refresh_time_in_day";
            // Long.MIN_VALUE marks a missing key, and in that case the row keeps no summary at
            // all.
            long time = pref.getLong(FEED_REFRESH_TIME_IN_DAY, Long.MIN_VALUE);
            if (time != Long.MIN_VALUE) {
                // The stored value is treated as milliseconds and split into hours, minutes and
                // seconds with integer division. For example, 3723000 becomes 3723 s, then 1 h, 2
                // min and 3 s, shown as "01時02分03秒頃". Hours are not reduced modulo 24.
                int timeInSec = (int)Math.floor(time / 1000);
                int hour = (int)Math.floor(timeInSec / 3600);
                int min = (int)Math.floor((timeInSec % 3600) / 60);
                int sec = timeInSec % 60;
                prefUpdateTime.setSummary(String.format("%02d時%02d分%02d秒頃", hour, min, sec));
            }
            categoryBackground.addPreference(prefUpdateTime);
        }

        {
            // アクセスバーストの前回値を表示するプレファレンス
            Preference prefVal = new Preference(this);
            prefVal.setTitle("前回バックグランド起動日時");
            SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
            final String ANTI_ACCESS_BURST_LAST_CONNECTION_DATE = "anti_access_burst_last_connection_date";
            // Also read from the private "pref" file. An absent key leaves the row without a
            // summary.
            long recordedTime = pref.getLong(ANTI_ACCESS_BURST_LAST_CONNECTION_DATE, Long.MIN_VALUE);
            if (recordedTime != Long.MIN_VALUE) {
                // The pattern prints date, time and a zone abbreviation. SimpleDateFormat formats
                // in the device's default time zone, and Locale.JAPAN affects only
                // locale-dependent text such as the zone name.
                SimpleDateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss' 'z", Locale.JAPAN);
                // DateFormat.format(Object) accepts a Number, here the boxed long, and treats it
                // as epoch milliseconds.
                prefVal.setSummary(df.format(recordedTime));
            }
            categoryBackground.addPreference(prefVal);
        }


        {
            // アクセスバースト対策を無効化するためのプレファレンス
            final CheckBoxPreference checkboxValue = new CheckBoxPreference(this);
            // The same string serves as the framework's storage key and as the name passed to
            // Util.setSettingInPreference. The listener's write therefore happens under the name
            // the checkbox persists to, before the framework's own write.
            checkboxValue.setKey("anti_access_burst_enable_flag");
            checkboxValue.setTitle("閾値によるアクセスバースト対策");
            // Defaults to true, so until the row is toggled it reports the threshold-based guard
            // as enabled.
            checkboxValue.setDefaultValue(true);
            checkboxValue.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // When there is no base context, the null check skips the Util write. The
                    // method still returns true, so the framework stores the change anyway.
                    if (getBaseContext() != null) {
                        Util.setSettingInPreference(getBaseContext(), "anti_access_burst_enable_flag", (Boolean) newValue);
                    }
                    return true;
                }
            });
            categoryBackground.addPreference(checkboxValue);
        }

        {
            // コンテンツ・メニューを更新するプレファレンス
            Preference prefRunNow = new Preference(this);
            // The title and the delay both use the number 5. Changing the delay means changing
            // both this format argument and the 5 * 1000L below.
            prefRunNow.setTitle(String.format("%d秒後に更新を実行する", 5));
            prefRunNow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Cancelling before scheduling replaces any pending update instead of adding a
                    // second one. The new run is set 5000 ms from the moment of the click.
                    ZoneAutoUpdateService.cancelScheduledUpdate(getBaseContext());
                    ZoneAutoUpdateService.scheduleNextUpdate(getBaseContext(), System.currentTimeMillis() + 5 * 1000L);
                    return true;
                }
            });
            categoryBackground.addPreference(prefRunNow);
        }

        // 新着情報関係
        PreferenceCategory categoryFeed = new PreferenceCategory(this);
        categoryFeed.setTitle("新着情報");
        preferenceScreen.addPreference(categoryFeed);

        {
            // フィードのプリファレンス取りだし
            final EditTextPreference prefEditFeedUrl = new EditTextPreference(this);
            prefEditFeedUrl.setKey("zone_pref_feed_url");
            prefEditFeedUrl.setTitle("フィード (RSS) のURL");
            //Editモードの設定
            prefEditFeedUrl.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // デフォルト値取得
            String prefFeed = Util.getFeedUrl(getApplicationContext());
            // A feed URL equal to R.string.feed_url shows the label with no default. Any other
            // resolved URL becomes both summary and dialog default.
            if (getString(R.string.feed_url).equals(prefFeed)) {
                prefEditFeedUrl.setSummary(VIEW_TEXT_CHANGLE);
            } else {
                prefEditFeedUrl.setSummary(prefFeed);
                prefEditFeedUrl.setDefaultValue(prefFeed);
            }
            prefEditFeedUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // フィードURLを保存
                    Util.setFeedUrl(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getFeedUrl(getBaseContext()));
                    return true;
                }
            });
            categoryFeed.addPreference(prefEditFeedUrl);
        }

        {
            // ソフトウェア更新情報用の URL
            final EditTextPreference prefSwInfoUrl = new EditTextPreference(this);
            prefSwInfoUrl.setKey("zone_pref_sw_update_url");
            prefSwInfoUrl.setTitle("ソフトウェア更新情報のURL");
            //Editモードの設定
            prefSwInfoUrl.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // デフォルト値取得
            prefSwInfoUrl.setSummary(Util.getSwUpdateInfoUrl(getBaseContext()));
            // Summary and default both take the value Util resolves now. Unlike the
            // override-or-label rows, this row always shows a URL and its dialog opens with it.
            prefSwInfoUrl.setDefaultValue(Util.getSwUpdateInfoUrl(getBaseContext()));
            prefSwInfoUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // ソフトウェア更新情報URLを保存
                    Util.setSwUpdateInfoUrl(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getSwUpdateInfoUrl(getBaseContext()));
                    return true;
                }
            });
            categoryFeed.addPreference(prefSwInfoUrl);
        }

        // データ通信量管理情報
        PreferenceCategory categoryMaintenance = new PreferenceCategory(this);
        categoryMaintenance.setTitle("データ通信量管理");
        preferenceScreen.addPreference(categoryMaintenance);
        {
            //SMS送信元のEditTextPreference
            final EditTextPreference prefEditSmsFrom = new EditTextPreference(this);
            // Util.getPreferenceValue can yield null, which is shown as the unchanged label. These
            // maintenance rows set no default value.
            String valueSmsFrom = Util.getPreferenceValue(getApplicationContext(), "MaintenanceFrom");
            prefEditSmsFrom.setKey("MaintenanceFrom");
            prefEditSmsFrom.setTitle("SMS送信元");
            prefEditSmsFrom.setSummary(valueSmsFrom == null ? VIEW_TEXT_CHANGLE : valueSmsFrom);
            prefEditSmsFrom.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 取得したい値を保存
                    Util.setPreferenceValue(getApplicationContext(), "MaintenanceFrom", (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getPreferenceValue(getApplicationContext(), "MaintenanceFrom"));
                    return true;
                }
            });
            categoryMaintenance.addPreference(prefEditSmsFrom);
        }
        {
            //締日のEditTextPreference
            final EditTextPreference prefEditClosingDate = new EditTextPreference(this);
            String valueClosingDate = Util.getPreferenceValue(getApplicationContext(), "MaintenanceClosingDate");
            prefEditClosingDate.setTitle("締め日");
            // Only the initial summary appends the day suffix: a stored "25" shows as "25日". After
            // an edit, the listener sets the re-read value as is, without the suffix.
            prefEditClosingDate.setSummary(valueClosingDate == null ? VIEW_TEXT_CHANGLE : valueClosingDate + "日");
            prefEditClosingDate.setKey("MaintenanceClosingDate");
            prefEditClosingDate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 取得したい値を保存
                    Util.setPreferenceValue(getApplicationContext(), "MaintenanceClosingDate", (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getPreferenceValue(getApplicationContext(), "MaintenanceClosingDate"));
                    return true;
                }
            });
            categoryMaintenance.addPreference(prefEditClosingDate);
        }
        {
            //SMS受信日時のEditTextPreference
            final EditTextPreference prefEditSmsTimeStamp = new EditTextPreference(this);
            String valueSmsTimeStamp = Util.getPreferenceValue(getApplicationContext(), "MaintenanceSmsTimeStamp");
            prefEditSmsTimeStamp.setKey("MaintenanceSmsTimeStamp");
            prefEditSmsTimeStamp.setTitle("SMS受信日時（UNIX時間ミリ秒）");
            // The stored text is shown verbatim. Although the title describes epoch milliseconds,
            // the row does no parsing, so any string is accepted and stored.
            prefEditSmsTimeStamp.setSummary(valueSmsTimeStamp == null ? VIEW_TEXT_CHANGLE : valueSmsTimeStamp);
            prefEditSmsTimeStamp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 取得したい値を保存
                    Util.setPreferenceValue(getApplicationContext(), "MaintenanceSmsTimeStamp", (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getPreferenceValue(getApplicationContext(), "MaintenanceSmsTimeStamp"));
                    return true;
                }
            });
            categoryMaintenance.addPreference(prefEditSmsTimeStamp);
        }
        {
            //利用状況確認URLのEditTextPreference
            final EditTextPreference prefEditUsage = new EditTextPreference(this);
            String valueUsage = Util.getPreferenceValue(getApplicationContext(), "MaintenanceUrl1");
            prefEditUsage.setKey("MaintenanceUrl1");
            prefEditUsage.setTitle("利用状況確認URL");
            // Uses the same null-or-value summary as the other maintenance rows, keyed
            // "MaintenanceUrl1" both for the framework and for Util.
            prefEditUsage.setSummary(valueUsage == null ? VIEW_TEXT_CHANGLE : valueUsage);
            prefEditUsage.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 取得したい値を保存
                    Util.setPreferenceValue(getApplicationContext(), "MaintenanceUrl1", (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getPreferenceValue(getApplicationContext(), "MaintenanceUrl1"));
                    return true;
                }
            });
            categoryMaintenance.addPreference(prefEditUsage);
        }
        {
            //制限速度解除のEditTextPreference
            final EditTextPreference prefEditSpeedLimitRelease = new EditTextPreference(this);
            String valueSpeedLimitRelease = Util.getPreferenceValue(getApplicationContext(), "MaintenanceUrl2");
            prefEditSpeedLimitRelease.setKey("MaintenanceUrl2");
            prefEditSpeedLimitRelease.setTitle("制限速度解除URL");
            // Stored under "MaintenanceUrl2". The framework key and the name passed to
            // Util.setPreferenceValue are the same string.
            prefEditSpeedLimitRelease.setSummary(valueSpeedLimitRelease == null ? VIEW_TEXT_CHANGLE : valueSpeedLimitRelease);
            prefEditSpeedLimitRelease.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 取得したい値を保存
                    Util.setPreferenceValue(getApplicationContext(), "MaintenanceUrl2", (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getPreferenceValue(getApplicationContext(), "MaintenanceUrl2"));
                    return true;
                }
            });
            categoryMaintenance.addPreference(prefEditSpeedLimitRelease);
        }
        {
            //設定変更のEditTextPreference
            final EditTextPreference prefEditSettingsChange = new EditTextPreference(this);
            String valueSettingsChange = Util.getPreferenceValue(getApplicationContext(), "MaintenanceUrl3");
            prefEditSettingsChange.setKey("MaintenanceUrl3");
            prefEditSettingsChange.setTitle("設定変更URL");
            // Stored under "MaintenanceUrl3". Like its siblings, it has no URI input type, so the
            // keyboard is the default text layout.
            prefEditSettingsChange.setSummary(valueSettingsChange == null ? VIEW_TEXT_CHANGLE : valueSettingsChange);
            prefEditSettingsChange.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 取得したい値を保存
                    Util.setPreferenceValue(getApplicationContext(), "MaintenanceUrl3", (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getPreferenceValue(getApplicationContext(), "MaintenanceUrl3"));
                    return true;
                }
            });
            categoryMaintenance.addPreference(prefEditSettingsChange);
        }

        ///////////////////////////////////////////////////////////////////
        // sendFeedback関連
        PreferenceCategory categoryFeedback = new PreferenceCategory(this);
        categoryFeedback.setTitle("不具合報告");
        preferenceScreen.addPreference(categoryFeedback);
        {
            //プリファレンスが保持している送信先
            String prefWebUrl = Util.getSendFeedbackUrl(getApplicationContext());
            // デフォルトから変更することも可能にする
            String defaultWebUrl = getString(R.string.send_feedback_url);
            final EditTextPreference prefTextEditFeedback = new EditTextPreference(this);
            prefTextEditFeedback.setKey("zone_pref_send_feedback_url");
            prefTextEditFeedback.setTitle("送信先URL");
            //Editモードの設定
            prefTextEditFeedback.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // Only an override shows itself; a URL identical to R.string.send_feedback_url shows
            // the label. No default is set, so the dialog opens with the last persisted text or
            // empty.
            prefTextEditFeedback.setSummary(prefWebUrl.equals(defaultWebUrl) ? VIEW_TEXT_CHANGLE : prefWebUrl);
            prefTextEditFeedback.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 取得したい値を保存
                    Util.setSendFeedbackUrl(getApplicationContext(), (String) newValue);
                    // 画面に反映させる
                    preference.setSummary(Util.getSendFeedbackUrl(getApplicationContext()));
                    return true;
                }
            });
            categoryFeedback.addPreference(prefTextEditFeedback);
        }

        ///////////////////////////////////////////////////////////////////
        // 速度制限API関係
        PreferenceCategory categoryLimitApi = new PreferenceCategory(this);
        categoryLimitApi.setTitle("速度制限API");
        preferenceScreen.addPreference(categoryLimitApi);

        {
            // The four speed-limit rows share one shape: summary and default come from a Util
            // getter, and the listener writes through the matching setter and then re-reads.
            final EditTextPreference prefSpeedTrafficState = new EditTextPreference(this);
            prefSpeedTrafficState.setKey("zone_pref_do_customer_traffic_state_api_url");
            prefSpeedTrafficState.setTitle("利用状況照会IF（初回）");
            //Editモードの設定
            prefSpeedTrafficState.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefSpeedTrafficState.setSummary(Util.getCustomerTrafficStateApiUrl(getBaseContext()));
            // The default is the currently resolved URL, so the first dialog opens with that value
            // instead of an empty field.
            prefSpeedTrafficState.setDefaultValue(Util.getCustomerTrafficStateApiUrl(getBaseContext()));

            prefSpeedTrafficState.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // URLを書き換える
                    Util.setCustomerTrafficStateApiUrl(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 現在の設定を表示
                    preference.setSummary(Util.getCustomerTrafficStateApiUrl(getBaseContext()));
                    return true;
                }
            });
            categoryLimitApi.addPreference(prefSpeedTrafficState);
        }

        {
            final EditTextPreference prefSpeedReserve = new EditTextPreference(this);
            prefSpeedReserve.setKey("zone_pref_do_speed_limit_reserve_api_url");
            prefSpeedReserve.setTitle("速度制限解除予約申込IF");
            //Editモードの設定
            prefSpeedReserve.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefSpeedReserve.setSummary(Util.getSpeedLimitReserveApiUrl(getBaseContext()));
            // Each row pairs its own getter and setter. Mixing them up would show one interface's
            // URL under another's title.
            prefSpeedReserve.setDefaultValue(Util.getSpeedLimitReserveApiUrl(getBaseContext()));

            prefSpeedReserve.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // URLを書き換える
                    Util.setSpeedLimitReserveApiUrl(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 現在の設定を表示
                    preference.setSummary(Util.getSpeedLimitReserveApiUrl(getBaseContext()));
                    return true;
                }
            });
            categoryLimitApi.addPreference(prefSpeedReserve);
        }

        {
            final EditTextPreference prefSpeedLimitApply = new EditTextPreference(this);
            prefSpeedLimitApply.setKey("zone_pref_do_speed_limit_apply_api_url");
            prefSpeedLimitApply.setTitle("速度制限解除申込IF");
            //Editモードの設定
            prefSpeedLimitApply.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefSpeedLimitApply.setSummary(Util.getSpeedLimitApplyApiUrl(getBaseContext()));
            prefSpeedLimitApply.setDefaultValue(Util.getSpeedLimitApplyApiUrl(getBaseContext()));

            prefSpeedLimitApply.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // URLを書き換える
                    Util.setSpeedLimitApplyApiUrl(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 現在の設定を表示
                    preference.setSummary(Util.getSpeedLimitApplyApiUrl(getBaseContext()));
                    return true;
                }
            });
            categoryLimitApi.addPreference(prefSpeedLimitApply);
        }

        {
            final EditTextPreference prefSpeedLimitCancel = new EditTextPreference(this);
            prefSpeedLimitCancel.setKey("zone_pref_do_speed_limit_cancel_api_url");
            prefSpeedLimitCancel.setTitle("速度制限解除予約キャンセル申込IF");
            //Editモードの設定
            prefSpeedLimitCancel.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefSpeedLimitCancel.setSummary(Util.getSpeedLimitCancelApiUrl(getBaseContext()));
            // Same shape as the three rows above, for the cancellation URL; the key differs from
            // the others so each override is stored separately.
            prefSpeedLimitCancel.setDefaultValue(Util.getSpeedLimitCancelApiUrl(getBaseContext()));

            prefSpeedLimitCancel.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // URLを書き換える
                    Util.setSpeedLimitCancelApiUrl(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    // 現在の設定を表示
                    preference.setSummary(Util.getSpeedLimitCancelApiUrl(getBaseContext()));
                    return true;
                }
            });
            categoryLimitApi.addPreference(prefSpeedLimitCancel);
        }

        PreferenceCategory categoryTerminalInfo = new PreferenceCategory(this);
        categoryTerminalInfo.setTitle("端末情報");
        preferenceScreen.addPreference(categoryTerminalInfo);
        {
            // MSNの上書き
            final EditTextPreference prefCustomMsn = new EditTextPreference(this);
            prefCustomMsn.setKey("zone_pref_msn");
            prefCustomMsn.setTitle("MSN（電話番号)");
            // Summary and default come from Util.getPhoneNumber. After each edit the listener
            // writes with Util.setPhoneNumber and re-reads the getter for the summary.
            prefCustomMsn.setSummary(Util.getPhoneNumber(getBaseContext()));
            prefCustomMsn.setDefaultValue(Util.getPhoneNumber(getBaseContext()));

            prefCustomMsn.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Util.setPhoneNumber(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    preference.setSummary(Util.getPhoneNumber(getBaseContext()));
                    return true;
                }
            });
            categoryTerminalInfo.addPreference(prefCustomMsn);
        }
        {
            // ICCIDの上書き
            final EditTextPreference prefIccidMsn = new EditTextPreference(this);
            prefIccidMsn.setKey("zone_pref_iccid");
            prefIccidMsn.setTitle("ICCID（シリアル番号)");
            prefIccidMsn.setSummary(Util.getSimSerialNumber(getBaseContext()));
            prefIccidMsn.setDefaultValue(Util.getSimSerialNumber(getBaseContext()));

            prefIccidMsn.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The setter is setIccid while the getter is getSimSerialNumber. The listener
                    // pairs these two, so an edit shows up through the getter's result.
                    Util.setIccid(ZonePreferenceDebugSettingActivity.this, (String) newValue);
                    preference.setSummary(Util.getSimSerialNumber(getBaseContext()));
                    return true;
                }
            });
            categoryTerminalInfo.addPreference(prefIccidMsn);
        }

        // SBID デバッグ情報
        addAuthPreferences();

        ///////////////////////////////////////////////////////////////////
        // SBID関係
        PreferenceCategory categorySbid = new PreferenceCategory(this);
        // This category is added only after addAuthPreferences returns, so the authentication
        // category appears between the terminal information category and this one.
        categorySbid.setTitle("SoftBank共通IF");
        preferenceScreen.addPreference(categorySbid);
        {
            // 支払い情報のサマリーURL
            String summaryUrl = Util.getSbidApiSummaryUrl(this);
            String summaryUrlOriginal = getString(R.string.sbid_if_api_summary);

            final EditTextPreference prefSbidSummaryUrl = new EditTextPreference(this);
            prefSbidSummaryUrl.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefSbidSummaryUrl.setKey(KEY_SBID_IF_SUMMARY_URL);
            prefSbidSummaryUrl.setTitle("サマリーデータ URL");
            // The resolved URL is compared with R.string.sbid_if_api_summary. No default value is
            // set here, so the dialog shows only text previously persisted under
            // KEY_SBID_IF_SUMMARY_URL.
            prefSbidSummaryUrl.setSummary(summaryUrlOriginal.equals(summaryUrl) ? VIEW_TEXT_CHANGLE : summaryUrl);
            prefSbidSummaryUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Util.setSbidApiSummaryUrl(ZonePreferenceDebugSettingActivity.this, (String)newValue);
                    // Re-reads through the activity context, the same one the setter received, and
                    // shows the getter's result as the summary.
                    String summaryUrl = Util.getSbidApiSummaryUrl(ZonePreferenceDebugSettingActivity.this);
                    preference.setSummary(summaryUrl);
                    return true;
                }
            });
            categorySbid.addPreference(prefSbidSummaryUrl);
        }

        {
            // 支払い情報のデータ
            String paymentInfoUrl = Util.getSbidApiPaymentInfoUrl(this);
            String paymentOriginalUrl = getString(R.string.sbid_if_api_payment_info);

            // 特定のデータのURL
            final EditTextPreference prefSbidPaymentInfoUrl = new EditTextPreference(this);
            prefSbidPaymentInfoUrl.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefSbidPaymentInfoUrl.setKey(KEY_SBID_IF_PAYMENT_INFO_URL);
            prefSbidPaymentInfoUrl.setTitle("支払い情報 URL");
            // An override shows itself, and a URL equal to R.string.sbid_if_api_payment_info shows
            // the label.
            prefSbidPaymentInfoUrl.setSummary(paymentOriginalUrl.equals(paymentInfoUrl) ? VIEW_TEXT_CHANGLE : paymentInfoUrl);
            prefSbidPaymentInfoUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Util.setSbidApiPaymentInfoUrl(ZonePreferenceDebugSettingActivity.this, (String)newValue);
                    String summaryUrl = Util.getSbidApiPaymentInfoUrl(ZonePreferenceDebugSettingActivity.this);
                    preference.setSummary(summaryUrl);
                    return true;
                }
            });
            categorySbid.addPreference(prefSbidPaymentInfoUrl);
        }

        // もろもろのキャッシュ
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        {
            // サマリーデータの有効期限を取得
            long expirate = prefs.getLong(KEY_SBID_IF_BILLING_INFO_EXPIRATION, Long.MIN_VALUE);
            // This row has no key, so the framework persists nothing for it. All storage is the
            // listener's commit into prefs below, under KEY_SBID_IF_BILLING_INFO_EXPIRATION.
            final EditTextPreference prefSbidBillingInfoExpiration = new EditTextPreference(this);
            // The keyboard offers a decimal point, but Long.parseLong below rejects it. For
            // example, "1.5" ends in the label branch and nothing is stored.
            prefSbidBillingInfoExpiration.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            prefSbidBillingInfoExpiration.setTitle("サマリーデータ有効期限（ミリ秒）");
            // A stored value of Long.MIN_VALUE means absent: the summary shows the label and no
            // default is set. Any stored long becomes both summary and default text.
            if (expirate != Long.MIN_VALUE) {
                prefSbidBillingInfoExpiration.setSummary(String.valueOf(expirate));
                prefSbidBillingInfoExpiration.setDefaultValue(String.valueOf(expirate));
            } else {
                prefSbidBillingInfoExpiration.setSummary(VIEW_TEXT_CHANGLE);
            }

            prefSbidBillingInfoExpiration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String v = (String)newValue;
                    // Long.MIN_VALUE doubles as the failure marker for the parse below.
                    long time = Long.MIN_VALUE;
                    try {
                        // Any parse exception leaves time at Long.MIN_VALUE. For example, "60000"
                        // stores 60000, while "" or "abc" fall to the label branch. Text equal to
                        // Long.MIN_VALUE parses but is treated the same as a failure.
                        time = Long.parseLong(v);
                    } catch (Exception e) {
                        // 何もしない
                    }
                    if (time != Long.MIN_VALUE) {
                        // commit writes synchronously, so the new long is stored before the
                        // summary changes. On failure nothing is written and the previous value
                        // stays.
                        prefs
                                .edit()
                                .putLong(KEY_SBID_IF_BILLING_INFO_EXPIRATION, time)
                                .commit();
                        preference.setSummary(v);
                    } else {
                        preference.setSummary(VIEW_TEXT_CHANGLE);
                    }
                    // Returns true even after a parse failure. Because the row has no key, the
                    // framework has nothing to persist, so a failed entry only changes the
                    // summary.
                    return true;
                }
            });
            categorySbid.addPreference(prefSbidBillingInfoExpiration);
        }

        {
            // サマリーデータのクリア
            Preference clearSbid = new Preference(this);
            clearSbid.setTitle("サマリーデータをクリアする");
            clearSbid.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Util.clearSbidManager reports success as a boolean, which chooses between
                    // the success and failure messages.
                    boolean isExec = Util.clearSbidManager(ZonePreferenceDebugSettingActivity.this);
                    Util.showDialog(ZonePreferenceDebugSettingActivity.this, isExec ? "クリアしました。" : "クリアに失敗しました。");
                    return true;
                }
            });
            categorySbid.addPreference(clearSbid);
        }

        PreferenceCategory categorySsl = new PreferenceCategory(this);
        categorySsl.setTitle("SSL設定");
        preferenceScreen.addPreference(categorySsl);
        {
            // SSLエラーを無視してアクセスするためのプレファレンス
            final CheckBoxPreference checkboxValue = new CheckBoxPreference(this);
            checkboxValue.setKey("zone_pref_ignore_ssl_error");
            checkboxValue.setTitle("SSL証明書エラーを無視して接続する");
            // 初期値はリソースから取得
            checkboxValue.setDefaultValue(getResources().getBoolean(R.bool.ignore_ssl_error));
            checkboxValue.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // As in the burst-guard row, the Util write is skipped when there is no base
                    // context, yet true is still returned so the framework stores the new state.
                    if (getBaseContext() != null) {
                        Util.setSettingInPreference(getBaseContext(),
                                "zone_pref_ignore_ssl_error",
                                (Boolean) newValue);
                    }
                    return true;
                }
            });
            categorySsl.addPreference(checkboxValue);
        }

        // GATRACKER設定
        PreferenceCategory categoryGaTracker = new PreferenceCategory(this);
        categoryGaTracker.setTitle("GoogleAnalytics");
        preferenceScreen.addPreference(categoryGaTracker);
        {
            // カテゴリ画面ログの閾値を変更するためのプレファレンス
            final EditTextPreference prefGaCategoryPvUpperLimit = new EditTextPreference(this);
            prefGaCategoryPvUpperLimit.setKey("zone_pref_ga_category_pv_upper_limit");
            prefGaCategoryPvUpperLimit.setTitle("カテゴリ画面ログの閾値(ミリ秒)");
            // Summary and default are the current long limit rendered as text.
            prefGaCategoryPvUpperLimit.setSummary(Long.toString(Util.getZonePvUpperLimit(getBaseContext())));
            prefGaCategoryPvUpperLimit.setDefaultValue(Long.toString(Util.getZonePvUpperLimit(getBaseContext())));

            prefGaCategoryPvUpperLimit.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 閾値を書き換える
                    try {
                        // Long.parseLong runs before the setter. "3000" is saved, while "3s"
                        // throws and the change is rejected, leaving the stored text and summary
                        // untouched.
                        Util.setZonePvUpperLimit(ZonePreferenceDebugSettingActivity.this, Long.parseLong((String) newValue));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // 現在の設定を表示
                    preference.setSummary(Long.toString(Util.getZonePvUpperLimit(getBaseContext())));
                    return true;
                }
            });
            categoryGaTracker.addPreference(prefGaCategoryPvUpperLimit);
        }

        // WebView設定
        PreferenceCategory categoryWebViewMain = new PreferenceCategory(this);
        categoryWebViewMain.setTitle("メイン画面WebView");
        preferenceScreen.addPreference(categoryWebViewMain);

        {
            // メイン画面WebViewのデータのクリア
            Preference clearCookie = new Preference(this);
            clearCookie.setTitle("クリアする");
            clearCookie.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Three calls clear stored HTTP auth credentials, saved usernames and
                    // passwords, and form autofill data from the WebView database. A dialog then
                    // reports completion.
                    WebViewDatabase.getInstance(getBaseContext()).clearHttpAuthUsernamePassword();
                    WebViewDatabase.getInstance(getBaseContext()).clearUsernamePassword();
                    WebViewDatabase.getInstance(getBaseContext()).clearFormData();
                    Util.showDialog(ZonePreferenceDebugSettingActivity.this, "WebView(メイン)のキャッシュをクリアしました。");
                    return true;
                }
            });
            categoryWebViewMain.addPreference(clearCookie);
        }

        // WebView設定
        PreferenceCategory categoryWebView = new PreferenceCategory(this);
        categoryWebView.setTitle("WebView");
        preferenceScreen.addPreference(categoryWebView);

        {
            // Cookieのクリア
            Preference clearCookie = new Preference(this);
            clearCookie.setTitle("Cookieをクリアする");
            clearCookie.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // createInstance runs first because on older platform versions CookieManager
                    // expects a CookieSyncManager to exist before use. removeAllCookie then clears
                    // all cookies held for the app's WebViews.
                    CookieSyncManager.createInstance(getBaseContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    Util.showDialog(ZonePreferenceDebugSettingActivity.this, "Cookieをクリアしました。");
                    return true;
                }
            });
            categoryWebView.addPreference(clearCookie);
        }

        PreferenceCategory categoryMobileResearch = new PreferenceCategory(this);
        categoryMobileResearch.setTitle("Mobile Research");
        preferenceScreen.addPreference(categoryMobileResearch);

        {
            final EditTextPreference prefMobileResearch = new EditTextPreference(this);
            prefMobileResearch.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefMobileResearch.setKey("debug_mobile_research_url");
            prefMobileResearch.setTitle("URL");
            String defaultUrl = getString(R.string.mobile_research_url);
            String targetUrl = Util.getMobileResearchUrl(ZonePreferenceDebugSettingActivity.this);
            // The test runs in the opposite order to the other rows, with the same result: an
            // override becomes both default and summary, and a URL equal to
            // R.string.mobile_research_url shows the label.
            if (!targetUrl.equals(defaultUrl)) {
                prefMobileResearch.setDefaultValue(targetUrl);
                prefMobileResearch.setSummary(targetUrl);
            } else {
                prefMobileResearch.setSummary(VIEW_TEXT_CHANGLE);
            }
            prefMobileResearch.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String targetUrl = (String)newValue;

                    Util.setMobileResearchUrl(ZonePreferenceDebugSettingActivity.this, targetUrl);
                    // The local targetUrl is reassigned from the getter, so the summary shows the
                    // resolved value rather than the typed text.
                    targetUrl = Util.getMobileResearchUrl(ZonePreferenceDebugSettingActivity.this);
                    preference.setSummary(targetUrl);

                    return true;
                }
            });
            categoryMobileResearch.addPreference(prefMobileResearch);
        }
    }

    final String unchangedLabel = "変更しない";
/*
 * 認証関係のプリファレンスを追加
 */
    private void addAuthPreferences() {

        // 認証関係のプリファレンス
        PreferenceCategory categoryAuthentication = new PreferenceCategory(this);
        // Called from onCreate after the root screen is set. getPreferenceScreen returns that
        // screen, and adding the category there places it after every category added so far.
        categoryAuthentication.setTitle("My SoftBank ID認証");
        getPreferenceScreen().addPreference(categoryAuthentication);

        // All five rows are created up front and held in final locals so that the production
        // checkbox's listener, built last, can refresh their summaries.
        final EditTextPreference prefAuthUrl = new EditTextPreference(this);
        final EditTextPreference prefToken1  = new EditTextPreference(this);
        final EditTextPreference prefToken2  = new EditTextPreference(this);
        final EditTextPreference prefToken3  = new EditTextPreference(this);
        final EditTextPreference prefSbidScope  = new EditTextPreference(this);

        {
            // The endpoint rows have no key, so the framework stores nothing for them. Each
            // listener writes a string into default shared preferences under its own
            // "pref_test_..." name and reads it back.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // 認証エンドポイントのenvironment
            prefAuthUrl.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefAuthUrl.setTitle("認証エンドポイント");
            // デフォルト値をPreferenceから取得する
            String defaultUrl = prefs.getString("pref_test_auth", "");

            // An empty string means no override: no default is set and the summary shows the
            // label. For example, with nothing stored the lookup returns "" and the label appears,
            // while a stored URL becomes both default and summary.
            if ("".equals(defaultUrl) == false) {
                prefAuthUrl.setDefaultValue(defaultUrl);
            }
            prefAuthUrl.setSummary(defaultUrl.equals("") ? "変更しない" : defaultUrl);
            prefAuthUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue.toString() is committed synchronously and then read back for the
                    // summary. An empty entry stores "" and leaves the summary blank; the label
                    // returns only when onCreate runs again.
                    prefs.edit().putString("pref_test_auth", newValue.toString()).commit();
                    preference.setSummary(prefs.getString("pref_test_auth", ""));
                    return true;
                }
            });
            categoryAuthentication.addPreference(prefAuthUrl);
        }
        
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // アクセストークン要求エンドポイントのenvironment
            prefToken1.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefToken1.setTitle("アクセストークン要求エンドポイント");
            // デフォルト値をPreferenceから取得する
            String defaultUrl = prefs.getString("pref_test_token1", "");
            if ("".equals(defaultUrl) == false) {
                prefToken1.setDefaultValue(defaultUrl);
            }
            prefToken1.setSummary(defaultUrl.equals("") ? "変更しない" : defaultUrl);
            prefToken1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    
                    // Commits under the same name that was read above, so the next onCreate shows
                    // this value as the default and summary.
                    prefs.edit().putString("pref_test_token1", newValue.toString()).commit();
                    preference.setSummary(prefs.getString("pref_test_token1", ""));
                    return true;
                }
            });
            categoryAuthentication.addPreference(prefToken1);
        }
        
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // アクセストークン更新エンドポイントのenvironment
            prefToken2.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefToken2.setTitle("アクセストークン更新エンドポイント");
            // デフォルト値をPreferenceから取得する
            String defaultUrl = prefs.getString("pref_test_token2", "");
            if ("".equals(defaultUrl) == false) {
                prefToken2.setDefaultValue(defaultUrl);
            }
            prefToken2.setSummary(defaultUrl.equals("") ? "変更しない" : defaultUrl);
            prefToken2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    
                    prefs.edit().putString("pref_test_token2", newValue.toString()).commit();
                    preference.setSummary(prefs.getString("pref_test_token2", ""));
                    return true;
                }
            });
            categoryAuthentication.addPreference(prefToken2);
        }
        
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // チェックトークンエンドポイントのenvironment
            prefToken3.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            prefToken3.setTitle("チェックトークンエンドポイント");
            // デフォルト値をPreferenceから取得する
            String defaultUrl = prefs.getString("pref_test_check_token", "");
            if ("".equals(defaultUrl) == false) {
                prefToken3.setDefaultValue(defaultUrl);
            }
            prefToken3.setSummary(defaultUrl.equals("") ? "変更しない" : defaultUrl);
            prefToken3.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    
                    prefs.edit().putString("pref_test_check_token", newValue.toString()).commit();
                    preference.setSummary(prefs.getString("pref_test_check_token", ""));
                    return true;
                }
            });
            categoryAuthentication.addPreference(prefToken3);
        }

        {
            //scope:Config.xml内のscopeを上書き
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefSbidScope.setTitle("scope");
            // Unlike the endpoint rows this one is keyed, so the framework also stores the typed
            // scope under "debug_sbid_scope" after the listener returns true.
            prefSbidScope.setKey("debug_sbid_scope");
            prefSbidScope.setSummary(Util.getSbidScope(getBaseContext()));
            prefSbidScope.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // デバッグ接続を明示する
                    pref.edit().putBoolean(AppConst.DEBUG_KEY_SBID_USE_PRODUCTION, true).commit();
                    // The boolean under AppConst.DEBUG_KEY_SBID_USE_PRODUCTION is already
                    // committed when the scope is written and re-read, so the getter runs with
                    // that flag stored as true.
                    Util.setSbidScope(getBaseContext(), (String) newValue);
                    // 設定に反映
                    preference.setSummary(Util.getSbidScope(getBaseContext()));
                    return true;
                }
            });
            categoryAuthentication.addPreference(prefSbidScope);
        }
        {
            //本番接続設定
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            CheckBoxPreference prefCheckProduction = new CheckBoxPreference(this);
            // KEY is both this checkbox's framework key and the name the listener commits to, so
            // the boolean is stored before the framework's own write that follows a true return.
            final String KEY = "debug_sbid_use_production_key";
            prefCheckProduction.setKey(KEY);
            prefCheckProduction.setTitle("本番接続");
            prefCheckProduction.setSummary("本番のclient ID/token/Endpointを使用する");
            prefCheckProduction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the checkbox's new state, arriving as a Boolean.
                    boolean b = (Boolean) newValue;
                    String summary = "";
                    pref.edit().putBoolean(KEY, b).commit();
                    // The static field is assigned alongside the stored flag, so code in this
                    // process that reads AppConst sees the switch immediately, without reading
                    // preferences.
                    AppConst.DEBUG_SBID_USE_PRODUCTION = b;
                    // true selects the production label and false the staging label, and the toast
                    // shows the chosen one.
                    if (b == true) {
                        summary = "本番接続";
                    } else {
                        summary = "ステージング接続";
                    }
                    //Endpoint,ID,token,scope全てを上書き
                    Toast.makeText(getBaseContext(), summary + "を使用する", Toast.LENGTH_LONG).show();
                    //認証系Url用のEditText
                    prefAuthUrl.setSummary(Util.getSbidAuthUrl(getBaseContext()));
                    // Endpoint summaries are replaced with Util's resolved values rather than the
                    // "pref_test_..." strings. After a toggle, these rows show the endpoints Util
                    // resolves for the chosen environment.
                    prefToken1.setSummary(Util.getSbidTokenEndpoint(getBaseContext()));
                    prefToken2.setSummary(Util.getSbidRefreshTokenEndpoint(getBaseContext()));
                    prefToken3.setSummary(Util.getSbidCheckTokenEndpoint(getBaseContext()));
                    //スコープ
                    prefSbidScope.setSummary(Util.getSbidScope(getBaseContext()));
                    return true;
                }
            });
            categoryAuthentication.addPreference(prefCheckProduction);
        }
    }
}
