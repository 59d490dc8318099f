/*
 * Shows a screen that asks the user to have at least one fingerprint enrolled, and closes with
 * RESULT_OK only when the OK button finds both the USE_FINGERPRINT permission granted and an
 * enrolled fingerprint. The skip button closes with RESULT_CANCELED instead. When the check fails,
 * a dialog is shown and the screen stays open. On creation it saves tutorial progress through
 * FidoUtil, keyed by the calling activity's class name, so it must be started with
 * startActivityForResult. Tutorial013Activity does this with request code 10.
 */
package jp.norvemex.mb.dtm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial010Activity extends DataUsageBaseActivity
{
    /**
     * 処理をキャンセルして自アクティビティを終了する。
     */
    private void finishCanceled()
    {
        // Tutorial013Activity treats RESULT_CANCELED for request code 10 as "end the flow" and
        // calls its finishWithError.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        AppLogger.flush();
        // No result is set before finish(), so a caller waiting on startActivityForResult receives
        // the platform default, RESULT_CANCELED, in addition to the FINISH broadcast going out.
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_010);
        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FingerprintManager fm =
                        (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                // The permission is checked on the application context, and its outcome gates the
                // fingerprint query on the next line.
                boolean hasPermission = getApplicationContext()
                        .checkSelfPermission(Manifest.permission.USE_FINGERPRINT) ==
                                PackageManager.PERMISSION_GRANTED;
                // Short-circuit evaluation means hasEnrolledFingerprints() is only called when the
                // permission is granted and the fingerprint service exists. A null manager or a
                // missing permission both yield false.
                boolean hasFingerprints = hasPermission && fm != null && fm.hasEnrolledFingerprints();
                // Only the first branch returns a result. In the else branch the activity stays
                // open behind FidoUtil's dialog 009, which is given no click listener.
                if (hasPermission && hasFingerprints)
                {
                    // 指紋を1本以上登録済み
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    // 指紋を未登録
                    FidoUtil.showDialog009(Tutorial010Activity.this, null);
                }
            }
        });

        findViewById(R.id.skipButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishCanceled();
            }
        });

        final ImageButton closedButton = (ImageButton) findViewById(R.id.accordionClosed);
        final ImageButton openedButton = (ImageButton) findViewById(R.id.accordionOpened);
        closedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closedButton.setVisibility(View.GONE);
                openedButton.setVisibility(View.VISIBLE);
            }
        });
        openedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closedButton.setVisibility(View.VISIBLE);
                openedButton.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.skipButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishCanceled();
            }
        });
        // getCallingActivity() is non-null only when this activity was started with
        // startActivityForResult. That launch mode is therefore required here.
        String proceedActivity = getCallingActivity().getClassName();
        FidoUtil.SequenceState sequenceState = FidoUtil.determineSequence(Tutorial010Activity.this);
        // Stores the sequence state with the caller's class name. Tutorial011Activity makes the
        // same call but passes false as the last argument.
        FidoUtil.saveTutorialState(getApplicationContext(), sequenceState, proceedActivity, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppLogger.flush();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppLogger.flush();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppLogger.flush();
    }
}
