/*
 * Runs the FIDO registration step and reports its outcome. Intents are not handled when they
 * arrive. onCreate (on first creation only) and onNewIntent store one in pendingIntent, and
 * onResume hands it to handleIntent once and then clears it. An intent carrying the registration
 * extra launches SBFidoManager with the registration request action. Otherwise a FIDO result
 * action goes to handleFidoResult, which records step completion and shows a toast, a cancel
 * dialog or an error dialog.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.norvemex.sbfido.FIDOAPSBSDK;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial005Activity extends DataUsageBaseActivity {
    /**
     * Holds at most one intent awaiting onResume; a newer intent from onNewIntent replaces an
     * older one not yet handled.
     */
    Intent pendingIntent = null;

    protected void onRegistrationSuccess() {
        FidoUtil.setTutorialStep3Completed(getApplicationContext(), true);

        // Display completion message.

        FidoUtil.showToast(getApplicationContext(), getString(R.string.dialog_003_title));
    }


    /**
     * Handle Intent when sent to activity.
     */
    protected void handleIntent(Intent intent) {
        if (intent==null)
            return;

        AppLogger.flush();

        String action = intent.getAction();

        // The registration extra takes precedence over the action, so an intent carrying both is
        // only forwarded to SBFidoManager.
        if (intent.getBooleanExtra("jp.norvemex.mb.dtm.MainActivity.INTENT_FIDO_REGIST", false)) {

            Intent imei = new Intent(getApplicationContext(), SBFidoManager.class);
            imei.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_REGISTRATION");
            startActivity(imei);
        } else {

            if ("SBFidoManager.INTENT_ACTION_FIDO_RESULT".equals(action)) {
                handleFidoResult(intent);
            }

            ZoneApplication authSettings = (ZoneApplication) getApplication();

            if (Intent.ACTION_VIEW.equals(action)) {
            }
        }
    }

    protected void showErrorDialog(String status, String code, String description) {
        FidoUtil.showErrorDialog(this, status, code, description, null);
    }

    protected void onRegistrationCancelled() {
        FidoUtil.showDialog008(this, null);
    }

    /**
     * Handle result from FIDO operation.
     */
    protected void handleFidoResult(Intent intent) {

        // Check result.

        String result = intent.getStringExtra("result");

        // Only the exact string SUCCESS counts as success; a missing result extra takes the error
        // path, which also resets the step-3 flag.
        if ("SUCCESS".equals(result)) {

            onRegistrationSuccess();
        } else {

            // FIDO request returned error.

            FidoUtil.setTutorialStep3Completed(getApplicationContext(), false);

            String errorStatus = intent.getStringExtra("errorStatus"),
                    errorCode = intent.getStringExtra("errorCode"),
                    errorDescription = intent.getStringExtra("errorDescription");

            AppLogger.warn(String.format("errorStatus:%s", errorStatus));
            AppLogger.warn(String.format("errorCode:%s", errorCode));
            AppLogger.warn(String.format("errorDesc:%s", errorDescription));

            // OPERATION_CANCELED gets the cancel dialog. Every other status, including null, gets
            // the error dialog with the raw status, code and description.
            if ("OPERATION_CANCELED".equals(errorStatus)) {
                onRegistrationCancelled();
            } else {
                showErrorDialog(errorStatus, errorCode, errorDescription);
            }
        }
    }

    @Override
    public void onBackPressed() {

        AppLogger.flush();

        if (LayoutModePreference.getLayoutMode(this) == -1) {
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        } else {
            finish();
        }
    }


    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_tutorial_005);

        AppLogger.flush();
        AppLogger.verbose(String.format("hashcode: %s", Integer.valueOf(hashCode())));

        // The FIDO SDK is initialized on every creation, before onResume can forward a pending
        // intent to SBFidoManager.
        FIDOAPSBSDK.initialize(this, true);

        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), Tutorial006Activity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        finish();
                    }
                }
        );

        // A recreated activity has already handled its launching intent and shown its dialog.
        if (icicle != null)
            return;

        // The launch intent is kept as it is here, while onNewIntent stores a copy.
        pendingIntent = this.getIntent();

        // Show a dialog when started with the dialog005 action.

        String actionIntent = pendingIntent.getAction();
        // The dialog005 action only adds this dialog; the same intent still reaches handleIntent
        // on resume.
        if (actionIntent != null && actionIntent.equals("jp.norvemex.mb.dtm.Tutorial005.dialog005")) {
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The user clicked the button.
                }
            };

            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_007_title)
                    .setMessage(R.string.dialog_007_msg)
                    .setPositiveButton(R.string.ok, buttonListener)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLogger.flush();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLogger.flush();

        // onResume follows onNewIntent, so the new intent is processed there. getIntent still
        // returns the original launch intent, because setIntent is not called.
        pendingIntent = new Intent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppLogger.flush();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLogger.flush();

        // Clearing after handling stops later resumes, such as coming back from SBFidoManager,
        // from handling the same intent again.
        if(pendingIntent != null) {
            handleIntent(pendingIntent);
            pendingIntent = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppLogger.flush();

        // Each stop calls the base class's requestReturnToMain, as the other tutorial screens do.
        requestReturnToMain();
    }
}
