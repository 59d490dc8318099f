/*
 * Offers to continue to fingerprint setup (Tutorial013Activity) or to skip. Skip runs proceed(): a
 * logged-in state cancels the pending FIDO operation, a web launch reopens the stored return URI,
 * and the screen then closes. nextLaunched tells onStop whether the user is moving on to the next
 * step. Otherwise onStop resets app state and broadcasts FINISH, and it calls requestReturnToMain
 * on every stop.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial012Activity extends DataUsageBaseActivity
{
    /**
     * Set to true only by the OK button, just before starting the next screen. False means the
     * screen is being left any other way.
     */
    boolean nextLaunched = false;

    /**
     * 呼び出し元に応じた終了処理を行い、自画面を終了する。
     */
    private void proceed()
    {
        ZoneApplication application = (ZoneApplication) getApplication();

        // The logged-in test wins over the web test. If neither holds, the method only finishes.
        if (application.isLoggedIn())
        {
            // 保留中の処理をキャンセルする。
            FidoUtil.cancelOperation(this);
        }
        else if (application.isFromWeb())
        {
            // ハイブリッドアプリ
            Uri uri = application.getReturnUri();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The return URI is opened in a new task with CLEAR_TOP, outside this activity's
            // stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            AppLogger.flush();
            FidoUtil.resetAppState(Tutorial012Activity.this);
        }
        // Keeping this false makes onStop also reset app state and broadcast FINISH. In the web
        // branch, resetAppState therefore runs twice.
        nextLaunched = false;
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Calls neither finish() nor super. The screen closes only if something that receives the
        // FINISH broadcast ends it.
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_012);
        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Must be set before startActivity, because onStop runs after the next screen
                // appears and uses this flag to skip the reset.
                nextLaunched = true;
                startActivity(
                        new Intent(getApplicationContext(), Tutorial013Activity.class));
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                finish();
            }
        });

        findViewById(R.id.skipButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                proceed();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (!nextLaunched)
        {
            AppLogger.flush();
            FidoUtil.resetAppState(Tutorial012Activity.this);
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        }

        // Runs on every stop, whichever way the screen was left.
        requestReturnToMain();
    }
}
