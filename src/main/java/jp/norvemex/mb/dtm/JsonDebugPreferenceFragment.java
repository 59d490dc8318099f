/*
 * Builds a debug settings screen for the content-menu JSON. It covers fixture use, the digest
 * check, the menu reload interval, server base URLs and paths, the last menu update time and a
 * button that clears the menu cache. onActivityCreated adds one category to the fragment's
 * preference screen and fills it in order. The framework persists keyed items when their listener
 * returns true. Some listeners also trigger side effects: a reload request through
 * ZoneCoreService, a rescheduled update through ZoneAutoUpdateService, or clearing the menu cache
 * through the activity's core service.
 */
package jp.norvemex.mb.dtm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import jp.norvemex.mb.util.AppUtils;

public class JsonDebugPreferenceFragment extends BasePreferenceFragment {
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast is needed for getCoreService() in the update button; a host of any other type
		// throws ClassCastException.
		final DataUsageBaseActivity activity = (DataUsageBaseActivity) getActivity();
		
		PreferenceScreen root = getPreferenceScreen();
		PreferenceCategory list = new PreferenceCategory(activity);
		list.setTitle("コンテンツ・メニュー JSON");
		// Attaching the category first gives each added child the screen's preference manager,
		// which keyed items need to load and persist values.
		root.addPreference(list);

		{
			// ローカルJSONファイルを利用するかどうか
			final CheckBoxPreference item = new CheckBoxPreference(activity);
			item.setKey("zone_pref_use_local_json");
			item.setTitle("Fixture を利用する");
			item.setSummary("ON → OFF 切り替えでリロード");
			item.setDefaultValue(false);
			item.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Runs on every toggle in either direction, and before the new boolean is
					// persisted, because the change listener is called ahead of storage.
					ZoneCoreService.requestReload(activity);
					return true;
				}
			});
			list.addPreference(item);
		}
		
		{
			// JSONのハッシュ値チェックを無効化する
			final CheckBoxPreference item = new CheckBoxPreference(activity);
			item.setKey("zone_pref_disable_json_digest_check");
			item.setTitle("JSONのハッシュ値チェック無効化");
			item.setSummary("受信したJSONのハッシュ値チェックを無効化する");
			item.setDefaultValue(false);
			// No listener: the checkbox only persists its boolean under its key for other code to
			// read.
			list.addPreference(item);
		}
		
		{
			// メニューJSON再ロード間隔（ミリ秒）
			final EditTextPreference item = new EditTextPreference(activity);
			item.setKey("PREF_KEY_RELOAD_MENU_PERIOD");
			item.setTitle("メニューリロード間隔 (ミリ秒)");
			item.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
			long intervalMillis = AppUtils.getUpdateIntervalMillis(activity);
			// An interval equal to 604800000 is shown with the unchanged label and sets no
			// default; any other interval is shown and used as the initial text.
			if (604800000L == intervalMillis) {
				item.setSummary("変更しない");
			} else {
				item.setSummary(String.valueOf(intervalMillis));
				item.setDefaultValue(String.valueOf(intervalMillis));
			}
			item.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					final String s = newValue.toString();
					// An empty entry shows the unchanged label in the summary.
					preference.setSummary("".equals(s) ? "変更しない" : s);
					// タイマーを再設定
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							ZoneAutoUpdateService.scheduleUpdate(activity, true);
						}
					}, 100);
					return true;
				}
			});
			list.addPreference(item);
		}
		
		{
			// JSON APIサーバ1
			final EditTextPreference item = new EditTextPreference(activity);
			item.setKey("zone_pref_menu_json_base_1");
			item.setTitle("JSON APIサーバ1");
			item.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			// Index 0 and index 1 of the array from getMenuJsonBaseUrls feed the first and second
			// server items; each is compared with its own resource default to choose between the
			// unchanged label and the stored URL.
			String value = AppUtils.getMenuJsonBaseUrls(activity)[0];
			if (getString(R.string.menu_json_base_1).equals(value)) {
				// デフォルトと同じ値なら「変更しない」とする
				item.setSummary("変更しない");
			} else {
				// それ以外は設定されている値を表示
				item.setSummary(value);
				item.setDefaultValue(value);
			}
			item.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final String s = newValue.toString();
					preference.setSummary("".equals(s) ? "変更しない" : s);
					return true;
				}
			});
			list.addPreference(item);
		}
		
		{
			// JSON APIサーバ2
			final EditTextPreference item = new EditTextPreference(activity);
			item.setKey("zone_pref_menu_json_base_2");
			item.setTitle("JSON APIサーバ2");
			item.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			String value = AppUtils.getMenuJsonBaseUrls(activity)[1];
			if (getString(R.string.menu_json_base_2).equals(value)) {
				// デフォルトと同じ値なら「変更しない」とする
				item.setSummary("変更しない");
			} else {
				// それ以外は設定されている値を表示
				item.setSummary(value);
				item.setDefaultValue(value);
			}
			item.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final String s = newValue.toString();
					preference.setSummary("".equals(s) ? "変更しない" : s);
					return true;
				}
			});
			list.addPreference(item);
		}
		
		{
			// APIメニューデータパス
			final EditTextPreference item = new EditTextPreference(activity);
			item.setKey("zone_pref_menu_json_path");
			item.setTitle("API メニューデータパス");
			item.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			String value = AppUtils.getMenuJsonPath(activity);
			if (getString(R.string.menu_json_path).equals(value)) {
				item.setSummary("変更しない");
			} else {
				item.setSummary(value);
				item.setDefaultValue(value);
			}
			item.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final String s = newValue.toString();
					preference.setSummary("".equals(s) ? "変更しない" : s);
					return true;
				}
			});
			list.addPreference(item);
		}
		
		{
			// APIアップデートチェックパス
			final EditTextPreference item = new EditTextPreference(activity);
			item.setKey("zone_pref_update_check_path");
			item.setTitle("API アプリ更新チェックパス");
			item.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			String value = AppUtils.getAppUpdateCheckPath(activity);
			if (getString(R.string.app_update_check_path).equals(value)) {
				item.setSummary("変更しない");
			} else {
				item.setSummary(value);
				item.setDefaultValue(value);
			}
			item.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Unlike the other text items, an empty path leaves a blank summary instead of
					// the unchanged label.
					preference.setSummary(newValue.toString());
					return true;
				}
			});
			list.addPreference(item);
		}
		
		{
			// メニューデータの最終更新日時
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			final String PREF_KEY = "zone_pref_menu_last_updated_time_for_display";
			// Unboxed for the comparison below; 0 means no recorded update and shows "-". The
			// value is read once, so the summary stays the same after the update button is pressed
			// until the screen is rebuilt.
			Long lastUpdatedMillis = prefs.getLong(PREF_KEY, 0L);

			final Preference item = new Preference(activity);
			item.setTitle("最終更新日時");
			if (lastUpdatedMillis > 0L) {
				item.setSummary(AppUtils.formatTimestamp(lastUpdatedMillis));
			} else {
				item.setSummary("-");
			}
			list.addPreference(item);
		}
		{
			// 「更新する」ボタン
			final Preference item = new Preference(activity);
			item.setTitle("更新する");
			item.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Clearing the menu cache is the button's only effect; returning true marks
					// the click as handled.
					activity.getCoreService().clearMenuCache();
					return true;
				}
			});
			list.addPreference(item);
		}
	}
}
