package jp.norvemex.mb.dtm;

import android.os.Bundle;

/**
 * 設定系Activityの共通基底クラス
 */
public abstract class SettingBaseActivity extends DataUsageBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared layout holds the toolbar, so home-up is enabled after it is set.
        setContentView(R.layout.activity_setting_base);
        enableHomeUp();
    }
}
