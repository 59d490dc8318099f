/*
 * Builds a debug settings screen at runtime for overriding the endpoint URLs used for speed-limit
 * requests, plus an expiration override and a read-only last-update time. onActivityCreated adds
 * one category to the fragment's preference screen and fills it with one item per setting, in the
 * order shown. The framework stores each URL item's text under that item's key. The expiration
 * item writes its number to default shared preferences itself. Summaries are set once from
 * AppUtils and shared preferences, and after that only each item's own change listener updates
 * them.
 */
package jp.norvemex.mb.dtm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import jp.norvemex.mb.util.AppUtils;

public class ApiUrlPreferenceFragment extends BasePreferenceFragment {
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must be a DataUsageBaseActivity or this cast throws
		// ClassCastException; here it serves only as the Context for the items.
		final DataUsageBaseActivity activity = (DataUsageBaseActivity) getActivity();
		
		PreferenceScreen root = getPreferenceScreen();
		PreferenceCategory list = new PreferenceCategory(activity);
		list.setTitle("速度制限API");
		// The category is attached to the screen before any item is added, so each child is
		// attached to the screen's preference manager and can load and persist its keyed value.
		root.addPreference(list);

		{
			final EditTextPreference customerTrafficPref = new EditTextPreference(activity);
			customerTrafficPref.setKey("zone_pref_do_customer_traffic_state_api_url");
			customerTrafficPref.setTitle("利用状況照会IF（初回）");
			customerTrafficPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			String value = AppUtils.getCustomerTrafficStateApiUrl(activity);
			// When the URL equals the bundled resource default, the summary shows the unchanged
			// label and no default is set; otherwise the URL is shown and becomes the initial text
			// if nothing is persisted under the key yet.
			if (getString(R.string.do_customer_traffic_state_api_url).equals(value)) {
				customerTrafficPref.setSummary("変更しない");
			} else {
				customerTrafficPref.setSummary(value);
				customerTrafficPref.setDefaultValue(value);
			}
			customerTrafficPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning true lets the framework persist the new text under the key; the
					// summary shows it as typed, so an empty entry leaves a blank summary rather
					// than the unchanged label.
					customerTrafficPref.setSummary(newValue.toString());
					return true;
				}
			});
			list.addPreference(customerTrafficPref);
		}
		
		{
			final EditTextPreference reservePref = new EditTextPreference(activity);
			reservePref.setKey("zone_pref_do_speed_limit_reserve_api_url");
			reservePref.setTitle("速度制限解除予約申込IF");
			reservePref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			// Same pattern as the first URL item, with its own key and resource default.
			String value = AppUtils.getSpeedLimitReserveApiUrl(activity);
			if (getString(R.string.do_speed_limit_reserve_api_url).equals(value)) {
				reservePref.setSummary("変更しない");
			} else {
				reservePref.setSummary(value);
				reservePref.setDefaultValue(value);
			}
			reservePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					reservePref.setSummary(newValue.toString());
					return true;
				}
			});
			list.addPreference(reservePref);
		}
		{
			final EditTextPreference applyPref = new EditTextPreference(activity);
			applyPref.setKey("zone_pref_do_speed_limit_apply_api_url");
			applyPref.setTitle("速度制限解除申込IF");
			applyPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			String value = AppUtils.getSpeedLimitApplyApiUrl(activity);
			if (getString(R.string.do_speed_limit_apply_api_url).equals(value)) {
				applyPref.setSummary("変更しない");
			} else {
				applyPref.setSummary(value);
				applyPref.setDefaultValue(value);
			}
			applyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					applyPref.setSummary(newValue.toString());
					return true;
				}
			});
			list.addPreference(applyPref);
		}
		{
			final EditTextPreference cancelPref = new EditTextPreference(activity);
			cancelPref.setKey("zone_pref_do_speed_limit_cancel_api_url");
			cancelPref.setTitle("速度制限解除予約キャンセル申込IF");
			cancelPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			String value = AppUtils.getSpeedLimitCancelApiUrl(activity);
			if (getString(R.string.do_speed_limit_cancel_api_url).equals(value)) {
				cancelPref.setSummary("変更しない");
			} else {
				cancelPref.setSummary(value);
				cancelPref.setDefaultValue(value);
			}
			cancelPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					cancelPref.setSummary(newValue.toString());
					return true;
				}
			});
			list.addPreference(cancelPref);
		}
		{
			// This item has no key, so the framework does not persist it; the listener below
			// writes the long value itself.
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

			// Long.MIN_VALUE marks an absent override; the unsigned number input cannot produce
			// it.
			final long value = pref.getLong("debug_data_usage_expiration", Long.MIN_VALUE);
			final EditTextPreference expirationPref = new EditTextPreference(activity);
			expirationPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			expirationPref.setTitle("有効期限（ミリ秒）");
			if (value != Long.MIN_VALUE) {
				expirationPref.setSummary(String.valueOf(value));
				expirationPref.setDefaultValue(String.valueOf(value));
			} else {
				expirationPref.setSummary("変更しない");
			}
			expirationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SharedPreferences.Editor editor = pref.edit();
					String s = newValue.toString();
					// Clearing the field removes the stored key so no override remains; any other
					// text is parsed, e.g. "3600000" is stored as the long 3600000.
					if ("".equals(s)) {
						expirationPref.setSummary("変更しない");
						editor.remove("debug_data_usage_expiration");
					} else {
						expirationPref.setSummary(s);
						editor.putLong("debug_data_usage_expiration", Long.parseLong(s));
					}
					// apply() writes the edit asynchronously, so the UI thread is not blocked.
					editor.apply();
					return true;
				}
			});
			list.addPreference(expirationPref);
		}
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			Preference item = new Preference(activity);
			item.setTitle("最終更新日時");
			// Zero, the value returned when the key is missing, means no update has been recorded
			// and shows "-"; the time is read only once, when the screen is built.
			long lastUpdatedMillis = pref.getLong("speed_limit_api_updated_time", 0);
			if (lastUpdatedMillis > 0) {
				CharSequence timestamp = AppUtils.formatTimestamp(lastUpdatedMillis);
				item.setSummary(timestamp);
			} else {
				item.setSummary("-");
			}
			list.addPreference(item);
		}
	}
}
