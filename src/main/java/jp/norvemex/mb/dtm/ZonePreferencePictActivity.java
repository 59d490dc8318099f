/*
 * Builds a notification-settings screen in code, stored in the "pref" shared-preferences file,
 * with one action row for clearing notifications and one checkbox for feed-update notifications.
 * Both rows send clicks to onPreferenceClick, which tells them apart by key. The action row opens
 * a yes/no confirmation dialog, and the dialog's button listener classes receive this activity.
 * Unchecking the checkbox cancels two notification types at once.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import jp.norvemex.mb.util.Util;

public class ZonePreferencePictActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Used both as the row's key and in the key comparison in onPreferenceClick, so the two always
	 * match.
	 */
	final String clearNotificationsKey = "dtm_clear_notifications";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// プリファレンスのファイル名を指定する
		getPreferenceManager().setSharedPreferencesName("pref");

		// The shared-preferences name is set before any preference is created and attached, so the
		// checkbox reads and saves its value in the "pref" file.
		PreferenceScreen rootScreen;
		PreferenceCategory prefCategory;
		Preference clearNotificationsPref;
		CheckBoxPreference notifyNewsUpdatedPref;

		String title = getResources().getString(R.string.title_notification_settings);
		setTitle(title);

		// prefScreenを構成する
		rootScreen = getPreferenceManager().createPreferenceScreen(this);
		rootScreen.setTitle(title);
		setPreferenceScreen(rootScreen);

		// カテゴリを作る
		prefCategory = new PreferenceCategory(this);
		prefCategory.setTitle(title);
		rootScreen.addPreference(prefCategory);

		// 通知を消すボタン
		clearNotificationsPref = new Preference(this);
		clearNotificationsPref.setKey(clearNotificationsKey);
		clearNotificationsPref.setTitle(R.string.setting_remove_notification_title);
		clearNotificationsPref.setSummary(R.string.setting_remove_notification_summary);
		clearNotificationsPref.setOnPreferenceClickListener(this);
		prefCategory.addPreference(clearNotificationsPref);

		// 「ZONE最新情報」Feedの更新通知
		notifyNewsUpdatedPref = new CheckBoxPreference(this);
		// This literal is also the stored preference key and is compared again in
		// onPreferenceClick, so both places must stay the same.
		notifyNewsUpdatedPref.setKey("notify_feed_updated");
		notifyNewsUpdatedPref.setTitle(R.string.setting_notify_news_updated_title);
		notifyNewsUpdatedPref.setSummaryOn(R.string.setting_notify_news_updated_summary_on);
		notifyNewsUpdatedPref.setSummaryOff(R.string.setting_notify_news_updated_summary_off);
		notifyNewsUpdatedPref.setOnPreferenceClickListener(this);
		prefCategory.addPreference(notifyNewsUpdatedPref);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if (clearNotificationsKey.equals(key)) {
			// 通知を消す確認ダイアログ
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dtm_delete_notifications))
					.setMessage(getString(R.string.dtm_confirm_delete_notifications))
					.setPositiveButton(getString(R.string.yes), new ClearNotificationsListener(this))
					.setNegativeButton(getString(R.string.no), new ClearNotificationsCancelListener(this));
			builder.show();
		} else if ("notify_feed_updated".equals(key)) {
			// 「ZONE最新情報」Feedの更新通知設定
			CheckBoxPreference prefNotifyFeedUpdated = (CheckBoxPreference) preference;
			// The framework toggles a CheckBoxPreference before it calls the click listener, so
			// isChecked already holds the new value; false means the user has just turned the
			// option off.
			if (!prefNotifyFeedUpdated.isChecked()) {
				Util.cancelNotificationType4(getApplicationContext());
				Util.cancelNotificationType5(getApplicationContext());
			}
		}

		// Returning false means the click is not reported as fully handled here, so the default
		// preference click handling still runs.
		return false;
	}
}
