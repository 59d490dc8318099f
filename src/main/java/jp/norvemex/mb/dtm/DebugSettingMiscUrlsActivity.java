/*
 * Debug settings screen; onCreate commits a transaction that puts a new OtherUrlFragment into the
 * container, replacing any fragment.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;

/**
 * Debug screen opened from DebugSettingFragment: hosts OtherUrlFragment.
 */
public class DebugSettingMiscUrlsActivity extends SettingBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(R.id.container, new OtherUrlFragment()).commit();
    }
}
