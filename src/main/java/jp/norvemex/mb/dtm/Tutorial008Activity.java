/*
 * Shows the final tutorial screen, whose OK button starts MainActivity with refresh and
 * layout-changed flags and closes this screen; back either broadcasts a finish action or only
 * closes it.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

/**
 * Last tutorial step, opened by Tutorial007Activity once step 3 is done. OK opens the main screen
 * in the layout just chosen.
 */
public class Tutorial008Activity extends DataUsageBaseActivity {

    @Override
    public void onBackPressed() {

        AppLogger.flush();

        // A layout mode of -1 sends the jp.norvemex.mb.dtm.FINISH broadcast instead of finishing
        // this activity directly.
        if (LayoutModePreference.getLayoutMode(this) == -1) {
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_tutorial_008);

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", true);
                        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LAYOUT_CHANGED", true);
                        startActivity(intent);
                        // Called right after startActivity so the custom in and out animations
                        // replace the default transition.
                        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        finish();
                    }
                }
        );
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs each time the screen stops, whether by the OK button, back, or leaving the app.
        requestReturnToMain();
    }
}
