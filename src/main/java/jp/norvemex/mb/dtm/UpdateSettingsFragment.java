/*
 * Adds a background-update category to the inflated screen. It shows the next scheduled refresh
 * time of day and the last background connection, both read once from the private "pref" file. It
 * also adds a keyed access-interval checkbox and two rows that schedule a refresh through
 * FeedRefreshIntentService 30 or 1 seconds after the click.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UpdateSettingsFragment extends BasePreferenceFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final DataUsageBaseActivity activity = (DataUsageBaseActivity)getActivity();
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // バックグランド更新
        {
            PreferenceCategory prefCategory = new PreferenceCategory(activity);
            prefCategory.setTitle("バックグラウンド更新関連");
            preferenceScreen.addPreference(prefCategory);

            {
                Preference pref = new Preference(activity);
                pref.setTitle("更新予定時刻");

                // Long.MIN_VALUE means the value was never stored, and the row then gets no
                // summary. The value is read as milliseconds into the day: 45296000 gives sec
                // 45296, h 12, m 34, s 56, shown as 12時34分56秒頃.
                long nextRefreshTime = activity.getSharedPreferences("pref",Context.MODE_PRIVATE).getLong("feed_refresh_time_in_day",Long.MIN_VALUE);
                if( nextRefreshTime != Long.MIN_VALUE ) {
                    int sec = (int) Math.floor(nextRefreshTime / 1000);
                    int h = (int) Math.floor(sec / 3600);
                    int m = (int) Math.floor(sec % 3600 / 60);
                    int s = sec % 60;
                    pref.setSummary(String.format(Locale.US,"%02d時%02d分%02d秒頃",h,m,s));
                }

                prefCategory.addPreference(pref);
            }

            {
                Preference pref = new Preference(activity);
                pref.setTitle("前回バックグランド起動日時");

                long lastUpdateTime = activity.getSharedPreferences("pref",Context.MODE_PRIVATE).getLong("anti_access_burst_last_connection_date",Long.MIN_VALUE);
                if( lastUpdateTime != Long.MIN_VALUE ) {
                    // format() takes the long as epoch milliseconds and renders it in the device's
                    // default time zone with Japanese locale names.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss' 'z", Locale.JAPAN);
                    pref.setSummary(formatter.format(lastUpdateTime));
                }

                prefCategory.addPreference(pref);
            }

            {
                // The key lets the framework store the checked state; with nothing stored, the
                // default makes it start checked, and the listener accepts every change.
                CheckBoxPreference pref = new CheckBoxPreference(activity);
                pref.setKey("anti_access_burst_enable_flag");
                pref.setTitle("アクセス間隔制限");
                pref.setDefaultValue(true);
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        return true;
                    }
                });
                prefCategory.addPreference(pref);
            }

            {
                Preference pref = new Preference(activity);
                // r is captured by the click listener and so must stay effectively final; the
                // refresh is set for the current time plus r × 1000 ms, here 30000 ms.
                int r = 30;
                pref.setTitle(String.format(Locale.US,"%d秒後に更新を実行する",r));
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FeedRefreshIntentService.setNextRefresh(activity,System.currentTimeMillis() + (r * 1000));
                        return false;
                    }
                });
                prefCategory.addPreference(pref);
            }

            {
                Preference pref = new Preference(activity);
                // Same as the row above with a one-second delay, 1000 ms after the click.
                int r = 1;
                pref.setTitle(String.format(Locale.US,"%d秒後に更新を実行する",r));
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FeedRefreshIntentService.setNextRefresh(activity,System.currentTimeMillis() + (r * 1000));
                        return false;
                    }
                });
                prefCategory.addPreference(pref);
            }
        }
    }
}
