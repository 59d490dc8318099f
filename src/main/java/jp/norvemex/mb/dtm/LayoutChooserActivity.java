/*
 * Lets the user pick page layout (stored as 1) or list layout (stored as 2). It then opens
 * MainActivity and closes itself. A stored mode of -1 means no choice yet, which marks the first
 * run. On the first run, Back broadcasts an app-wide FINISH intent instead of just closing this
 * screen.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Activity to choose the primary layout (page or list) for the main feed.
 *
 */
public class LayoutChooserActivity extends DataUsageBaseActivity {

    /**
     * REFRESH_INFO carries whether this was the first run; LAYOUT_CHANGED is always true from this
     * screen.
     */
    private void openMain(boolean isFirstRun) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", isFirstRun);
        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LAYOUT_CHANGED", true);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (LayoutModePreference.getLayoutMode(this) == -1) {
            // layout mode が未設定の場合：アプリを終了させる
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        } else {
            // layout mode が設定済みの場合：画面を終了させる
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_chooser);
        // Read once before any button stores a mode, so a click still reports the first-run state
        // seen at creation.
        final boolean isFirstRun = LayoutModePreference.getLayoutMode(this) == -1;

        findViewById(R.id.pageLayoutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is saved before MainActivity starts so that it can read the new value.
                LayoutModePreference.setLayoutMode(getApplicationContext(), 1);
                openMain(isFirstRun);
                finish();
            }
        });
        findViewById(R.id.listLayoutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutModePreference.setLayoutMode(getApplicationContext(), 2);
                openMain(isFirstRun);
                finish();
            }
        });
    }
}
