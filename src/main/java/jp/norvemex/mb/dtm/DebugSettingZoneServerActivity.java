/*
 * Debug settings screen whose onCreate swaps a new JsonDebugPreferenceFragment into the container
 * and commits, replacing any earlier fragment.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;

/**
 * Debug screen opened from DebugSettingFragment: hosts JsonDebugPreferenceFragment.
 */
public class DebugSettingZoneServerActivity extends SettingBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(R.id.container, new JsonDebugPreferenceFragment()).commit();
    }
}
