package jp.norvemex.mb.dtm;

import android.os.Bundle;

import jp.norvemex.mb.util.AppLogger;

public class DebugSettingActivity extends SettingBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only marks the activity to close, so the lines after it still run.
        AppLogger.flush();
        finish();
        getFragmentManager().beginTransaction().replace(R.id.container, new DebugSettingFragment()).commit();
    }
}
