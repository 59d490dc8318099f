/*
 * Flushes AppLogger, then shows DebugSettingFragment in the container view that the settings base
 * layout provides.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;

import jp.norvemex.mb.util.AppLogger;

public class DebugSettingActivity extends SettingBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.flush();
        getFragmentManager().beginTransaction().replace(R.id.container, new DebugSettingFragment()).commit();
    }
}
