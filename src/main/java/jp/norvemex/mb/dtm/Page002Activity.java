/*
 * Shows a page whose OK button leads to the terms-of-use agreement screen while the stored
 * agreement flag is unset, and to Tutorial012Activity otherwise. Leaving the page any other way
 * resets the shared flow state in onStop and broadcasts FINISH. A screen-off receiver and a
 * delayed check in onStop together keep the page open when it stopped because the screen turned
 * off, and finish it otherwise.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Page002Activity extends AppCompatActivity {

    /**
     * Set by the OK button before it starts the next screen, so onStop skips the flow reset and
     * the FINISH broadcast.
     */
    boolean nextScreenStarted = false;
    /**
     * Set by screenOffReceiver and cleared again by finishUnlessScreenOff.
     */
    boolean screenOff = false;

    /**
     * Example: the screen turns off, setting the flag, and onStop follows; one second later this
     * sees the flag, clears it and keeps the activity. A stop without a screen-off finishes it.
     */
    private void finishUnlessScreenOff() {
        if (screenOff) {
            screenOff = false;
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_002);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextScreenStarted = true;
                Intent intent;
                final SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                final boolean isTermsOfUseAgreed = pref.getBoolean("terms_of_use_agreed_flag-4", false);
                if (!isTermsOfUseAgreed) {
                    // 利用規約同意画面に遷移します
                    intent = new Intent(getApplicationContext(), TermsOfUseAgreementActivity.class);
                    intent.putExtra("jp.norvemex.mb.dtm.return_activity", 12);
                } else {
                    intent = new Intent(getApplicationContext(), Tutorial012Activity.class);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);

                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing the registration in onCreate.
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.flush();

        // 次画面へ遷移していない場合のみ終了処理を行う
        if (!nextScreenStarted) {
            AppLogger.flush();
            // コールフローの後始末
            FidoUtil.resetAppState(this);
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        }

        // 画面OFFの場合は終了しない

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after onStop, so a screen-off broadcast received in that time
                // keeps the activity open.
                finishUnlessScreenOff();
            }
        }, 1000);
    }

    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_SCREEN_OFF)) {
                AppLogger.debug("SCREEN_OFF");
                screenOff = true;
            }
        }
    };

}
