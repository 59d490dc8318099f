/*
 * Debug settings screen; onCreate replaces whatever is in the container with a new
 * ApiDebugFragment and commits the transaction.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;

/**
 * Debug screen opened from DebugSettingFragment: hosts ApiDebugFragment.
 */
public class DebugSettingCommonApiActivity extends SettingBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(R.id.container, new ApiDebugFragment()).commit();
    }
}
