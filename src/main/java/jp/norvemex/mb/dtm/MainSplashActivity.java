/*
 * Shows the splash layout for one second, then starts MainActivity with the main action and
 * finishes itself. Back and destruction both clear the handler, so the delayed start never runs
 * after either.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import jp.norvemex.mb.util.AppLogger;

public class MainSplashActivity extends DataUsageBaseActivity {
    private final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        // 終了をブロードキャストで通知
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent("jp.norvemex.mb.dtm.FINISH");
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_splash);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                AppLogger.debug("splash to mainactivity");
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
