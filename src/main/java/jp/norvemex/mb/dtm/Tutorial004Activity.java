/*
 * Shows the login-complete tutorial step, with a toast when the previous screen passed one. Its OK
 * button opens Tutorial005Activity with the FIDO registration extra set, which makes that screen
 * start registration when it resumes.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial004Activity extends DataUsageBaseActivity {
    @Override
    public void onBackPressed() {

        AppLogger.flush();

        // Tutorial007Activity stores layout mode 1 or 2 when a layout is picked, so -1 holds until
        // then. While it does, Back broadcasts FINISH rather than finishing only this screen.
        if (LayoutModePreference.getLayoutMode(this) == -1) {
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_tutorial_004);

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), Tutorial005Activity.class);
                        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.INTENT_FIDO_REGIST", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        finish();
                    }
                }
        );

        String showToast = this.getIntent().getStringExtra("jp.norvemex.mb.dtm.INTENT_SHOW_TOAST");
        if (showToast != null) {
            FidoUtil.showToast(getApplicationContext(), showToast);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.flush();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs on every stop, including after the OK button finishes this screen.
        requestReturnToMain();
    }
}
