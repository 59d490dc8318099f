/*
 * Final tutorial screen, shown after login completes. It displays an optional toast message passed
 * in the intent. OK opens Page001S221Activity with the FIDO registration extra set to true.
 * Leaving the screen any other way makes onStop reset app state and broadcast FINISH, and
 * requestReturnToMain runs on every stop.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial014Activity extends DataUsageBaseActivity
{
    /**
     * Set only by OK, before startActivity, so the onStop that follows skips the reset.
     */
    boolean nextLaunched = false;

    @Override
    public void onBackPressed()
    {
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_014);
        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nextLaunched = true;

                Intent next = new Intent(getApplicationContext(), Page001S221Activity.class);
                next.putExtra("jp.norvemex.mb.dtm.Page001S221Activity.INTENT_FIDO_REGIST", true);
                startActivity(next);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                finish();
            }
        });

        // トースト表示用のメッセージが渡されている場合は表示する。
        String showMsg = getIntent().getStringExtra("jp.norvemex.mb.dtm.INTENT_SHOW_TOAST");

        // Non-null when started by Tutorial013Activity's showLoginComplete, which passes the
        // login_complete string.
        if (showMsg != null)
        {
            FidoUtil.showToast(getApplicationContext(), showMsg);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppLogger.flush();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The new intent is not read, so a toast extra it carries is not shown.
        AppLogger.flush();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AppLogger.flush();

        // Logs nextLaunched under the label isRequesting.
        AppLogger.verbose(String.format("isRequesting: %b", nextLaunched));
        if (!nextLaunched)
        {
            FidoUtil.resetAppState(this);
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        }

        requestReturnToMain();
    }
}
