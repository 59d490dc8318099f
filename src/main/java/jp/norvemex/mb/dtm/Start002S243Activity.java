/*
 * Drives an authentication entry screen. The launching intent's action is routed by
 * processIntentAction, which may handle a FIDO result, open the tutorial, process a token result
 * or show an SSO error, and the returned action waits in pendingAction until onPostResume. There a
 * saved dialog-005 action opens the start dialog, whose button either starts FIDO authentication
 * or first opens the tutorial under request code 10. Token results arrive as an intent action or
 * by local broadcast and lead to registration or the main screen, while failures and cancels lead
 * back to the return URI kept by the application object. The session check in sessionState starts
 * on each post-resume except the one right after a child activity returns a result.
 */
package jp.norvemex.mb.dtm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.Date;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Start002S243Activity extends DataUsageBaseActivity {
    /**
     * Dismissed in handleTokenResult, and only when non-null.
     */
    ProgressDialog progressDialog;
    /**
     * Keeps the start dialog from showStartDialog so onDestroy can dismiss it; stays null when
     * dialog creation returns null.
     */
    AlertDialog alertDialog = null;
    /**
     * Action returned by processIntentAction for the latest intent; null after the tutorial
     * branch, or once onPostResume has consumed the dialog-005 action.
     */
    String pendingAction = null;

    /**
     * Session check started in onPostResume and cancelled when a token result for this activity
     * arrives; startAuthFlow sets its pending flag before authentication begins.
     */
    DelayedAppCheck sessionState = new DelayedAppCheck();
    /**
     * Set by onActivityResult so that the next onPostResume skips starting sessionState once;
     * onPostResume resets it.
     */
    boolean returnedFromActivity = false;

    /**
     * Registered in onCreate for the finish-and-remove-task action and unregistered in onDestroy;
     * it closes this activity and removes its task.
     */
    BroadcastReceiver removeTaskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishAndRemoveTask();
        }
    };

    /**
     * Local receiver registered in onCreate. On a name match it stops the running session check
     * first and then processes the token result.
     */
    private BroadcastReceiver tokenResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.flush();
            AppLogger.info("mTokenResultReceiver");
            String postActivityName = intent.getStringExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME");
            AppLogger.debug(String.format("tokenResultPostActivity: %s", postActivityName));
            // only handle token results addressed to this activity
            if (Start002S243Activity.class.getName().equals(postActivityName)) {
                sessionState.cancel();
                handleTokenResult(intent);
            }
        }
    };

    /**
     * Marks the session as pending, clears the application's busy state and starts FIDO
     * authentication. This class name is passed for both name arguments; the token receiver
     * accepts only results whose post-activity name equals it.
     */
    private void startAuthFlow() {
        AppLogger.flush();
        sessionState.pending.set(true);
        ZoneApplication app = (ZoneApplication)getApplication();
        app.clearBusy();
        FidoUtil.startAuthentication(this, Start002S243Activity.class.getName(),
                Start002S243Activity.class.getName());
    }

    /**
     * Success path of handleResult. When launched from the web with a return URI, the URI text
     * goes to showUrlDialog, which later opens it; Page001 visibility is set in every case.
     */
    protected void onSuccessResult() {
        AppLogger.flush();
        ZoneApplication app = (ZoneApplication)getApplication();
        if (app.isFromWeb() && app.getReturnUri() != null) {
            Uri portal = app.getReturnUri();
            String dialog003_message = portal.toString();
            showUrlDialog(getString(R.string.dialog_003_title), dialog003_message);
        }

        FidoUtil.setPage001Visible(getApplicationContext(), true);
    }

    /**
     * Cancel path of handleResult. Only when launched from the web does it show dialog 008, whose
     * button opens the return URI in a new task, releases the session and broadcasts the finish
     * action; otherwise nothing happens.
     */
    protected void onCancelResult() {
        AppLogger.flush();
        ZoneApplication app = (ZoneApplication)getApplication();
        if (app.isFromWeb()) {
            final Uri portal = app.getReturnUri();
            FidoUtil.showDialog008(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, portal);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            releaseSession();
                            sendBroadcast(new Intent(
                                    "jp.norvemex.mb.dtm.FINISH"));
                        }
                    });
        }
    }

    /**
     * Picks the next screen after a successful token: a layout mode of -1 opens Page001
     * registration, and any other value opens MainActivity. Both targets finish this activity.
     */
    protected void routeByLoginState() {
        AppLogger.flush();
        int mode = LayoutModePreference.getLayoutMode(
                getApplicationContext());
        if (-1 == mode) {
            openRegistration(true);
        } else {
            openMainActivity(true);
        }
    }

    /**
     * Shared cleanup run before leaving through the browser, cancel and error exits.
     */
    protected void releaseSession() {
        FidoUtil.resetAppState(this);
    }

    /**
     * Shows the auth dialog and keeps it in alertDialog. Cancelling it or pressing the first
     * button leads to the exit dialog. The other button starts authentication at once when a
     * fingerprint is enrolled; otherwise it opens the tutorial with request code 10, whose result
     * onActivityResult handles.
     */
    protected void showStartDialog() {
        AppLogger.flush();
        AlertDialog dialog = alertDialog = FidoUtil.createAuthDialog(
                this,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showExitDialog();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExitDialog();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (FidoUtil.hasFingerprintEnrolled(getApplicationContext())) {
                            startAuthFlow();
                        } else {
                            // open Tutorial 010
                            startActivityForResult(
                                    new Intent(getApplicationContext(),
                                            Tutorial010Activity.class),
                                    10);
                        }
                    }
                });

        // createAuthDialog can return null; the activity then finishes instead of waiting on a
        // dialog that was never shown.
        if (null == dialog) {
            AppLogger.flush();
            finish();
        }
    }

    /**
     * Handles a token result from either the intent action or the local broadcast. An error-code
     * extra means SSO failed and opens the SSO error screen. Any other outcome clears the stored
     * last-error status and description, resets the force-login flag, logs the token without its
     * value and routes by login state.
     */
    protected void handleTokenResult(Intent intent) {
        AppLogger.flush();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
        String errorDescription = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");

        // Only the error code decides failure; a description without a code is ignored.
        if (errorCode != null) {
            String errMsg = SsoException.getErrorMessage(errorCode, errorDescription);

            AppLogger.error("SSO error: " + errMsg);
            startSsoErrorActivity(intent);
        } else {
            // Remove previous SSO error info
            SharedPreferences.Editor prefEditor = sp.edit();
            prefEditor.remove("sbid_auth_last_error_status");
            prefEditor.remove("sbid_auth_last_error_description");
            prefEditor.putBoolean("sbid_auth_need_force_login", false);
            // apply commits to memory at once and writes to disk asynchronously, so the routing
            // below already sees the cleared keys.
            prefEditor.apply();

            AccessToken accessToken = AccessToken.getInstance();

            // The token is masked; only whether it is present is logged.
            AppLogger.debug("access token: " + (accessToken.getAccessToken() != null ? "****" : "null"));
            AppLogger.debug("user ID: " + accessToken.getUserId());
            // Date reads getExpiration as epoch milliseconds.
            AppLogger.debug("expiration: " + (new Date(accessToken.getExpiration())));

            routeByLoginState();
        }
    }

    /**
     * Shows the error dialog only when launched from the web. Its button opens the return URI,
     * releases the session and finishes this activity; otherwise no dialog appears.
     */
    protected void showErrorDialog(String errorStatus, String errorCode, String errorDesc) {
        AppLogger.flush();
        ZoneApplication app = (ZoneApplication)getApplication();
        if (app.isFromWeb()) {
            final Uri portal = app.getReturnUri();
            FidoUtil.showErrorDialog(
                    this,
                    errorStatus,
                    errorCode,
                    errorDesc,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, portal);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            releaseSession();
                            finish();
                        }
                    });
        }
    }

    /**
     * Used when the tutorial is cancelled. When logged in, it cancels the running operation.
     * Otherwise, when launched from the web, it reopens the return URI with NEW_TASK and
     * CLEAR_TOP. If neither holds, the activity stays open.
     */
    protected void exitToBrowser() {
        ZoneApplication app = (ZoneApplication)getApplication();
        if (app.isLoggedIn()) {
            FidoUtil.cancelOperation(this);
            releaseSession();
            finish();
        } else if (app.isFromWeb()) {
            Uri portal = app.getReturnUri();
            Intent i = new Intent(Intent.ACTION_VIEW, portal);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            releaseSession();
            finish();
        }
    }

    /**
     * Reads the FIDO outcome from the result extra; a missing or non-SUCCESS value counts as
     * failure. Example: result FAILURE with errorStatus OPERATION_CANCELED takes the cancel path,
     * while errorStatus FAILURE shows the error dialog.
     */
    protected void handleResult(Intent intent) {
        AppLogger.flush();
        ZoneApplication app = (ZoneApplication)getApplication();

        if (!"SUCCESS".equals(
                intent.getStringExtra("result"))) {

            String errorStatus = intent.getStringExtra("errorStatus");
            String errorCode = intent.getStringExtra("errorCode");
            String errorDesc = intent.getStringExtra("errorDescription");

            AppLogger.warn(String.format("errorStatus:%s", errorStatus));
            AppLogger.warn(String.format("errorCode:%s", errorCode));
            AppLogger.warn(String.format("errorDesc:%s", errorDesc));

            if ("OPERATION_CANCELED".equals(
                    errorStatus)) {
                onCancelResult();
            } else {
                showErrorDialog(errorStatus, errorCode, errorDesc);
            }
        } else {
            onSuccessResult();
        }
    }

    /**
     * The dialog 008 button follows the same branches as exitToBrowser but closes through the
     * finish broadcast instead of finish(). It does nothing when the app is neither logged in nor
     * launched from the web.
     */
    protected void showExitDialog() {
        FidoUtil.showDialog008(
                this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ZoneApplication app = (ZoneApplication)getApplication();
                        if (app.isLoggedIn()) {
                            FidoUtil.cancelOperation(Start002S243Activity.this);
                            releaseSession();
                            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                        } else if (app.isFromWeb()) {
                            Uri portal = app.getReturnUri();
                            Intent intent = new Intent(Intent.ACTION_VIEW, portal);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            releaseSession();
                            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                        }
                    }
                });
    }

    /**
     * Shows the title through showToastThen, then runs the runnable: the session is released and
     * this activity finished before the browser opens.
     */
    protected void showUrlDialog(String title, final String url) {
        AppLogger.flush();
        FidoUtil.showToastThen(this,
                title,
                new Runnable() {
                    @Override
                    public void run() {
                        // open browser
                        releaseSession();
                        finish();

                        // The first build, with true, only picks the branch. A non-null result
                        // leads to a Custom Tabs launch rebuilt with false, while null falls back
                        // to a plain URL intent.
                        CustomTabsIntent chromeIntent = AppUtils.buildCustomTabsIntent(getApplicationContext(), url, true);
                        if (chromeIntent != null) {
                            chromeIntent = AppUtils.buildCustomTabsIntent(getApplicationContext(), url, false);
                            // launchUrl is given the application context, which needs NEW_TASK to
                            // start an activity.
                            chromeIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.parse(url);
                            chromeIntent.launchUrl(getApplicationContext(), uri);
                        } else {
                            Intent i = AppUtils.createIntentForUrl(getApplicationContext(), url, false);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }
                });
    }

    /**
     * Routes an incoming intent by action and returns what onPostResume should act on. The
     * tutorial request is consumed here and yields null. Other actions, including the dialog-005
     * action that no branch here handles, are returned unchanged.
     */
    protected String processIntentAction(Intent intent) {
        AppLogger.flush();
        String action = intent.getAction();
        AppLogger.verbose(String.format("action:%s", action));
        ZoneApplication app = (ZoneApplication)getApplication();

        if ("SBFidoManager.INTENT_ACTION_FIDO_RESULT".equals(action)) {
            handleResult(intent);
        } else if ("SBFidoUtil.INTENT_ACTION_START_FOR_RESULT".equals(action)
                && intent.getBooleanExtra("SBFidoUtil.EXTRA_TUTORIAL_010_OR_011", false)) {
            // open Tutorial 010
            startActivityForResult(
                    new Intent(getApplicationContext(),
                            Tutorial010Activity.class),
                    10);
            // Keeps onPostResume from acting on this intent again.
            action = null;
        } else {
            // These two checks compare against different action strings, so at most one of them
            // runs.
            if ("jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT".equals(action)) {
                handleTokenResult(intent);
            }
            if ("jp.norvemex.mb.dtm.INTENT_ACTION_SSO_ERROR".equals(action)) {
                final String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
                final String errorDescription = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");

                // The button sends a failure cancel result when logged in, or reopens the return
                // URI when launched from the web. In either case the session is released, the
                // finish broadcast sent and this activity finished.
                showSsoError(intent, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ZoneApplication app = (ZoneApplication)getApplication();
                        if (app.isLoggedIn()) {
                            FidoUtil.sendCancelResult(
                                    Start002S243Activity.this,
                                    "FAILURE",
                                    "FIDO_APP_OTHER_ERROR",
                                    errorCode,
                                    errorDescription);
                        } else if (app.isFromWeb()) {
                            Uri portal = app.getReturnUri();
                            Intent intent = new Intent(Intent.ACTION_VIEW, portal);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        releaseSession();
                        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                        finish();
                    }
                });
            }
        }
        return action;
    }

    /**
     * Asks the main screen to refresh, show the logged-in toast and request FIDO registration,
     * then finishes so this screen leaves the back stack.
     */
    protected void openMainActivity(boolean logined) {
        AppLogger.flush();
        final Intent intent = new Intent(getApplicationContext(),
                MainActivity.class);
        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", true);
        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LOGINED_TOAST", true);
        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REQUEST_FIDO_REGIST", true);
        startActivity(intent);
        finish();
    }

    /**
     * Opens Page001 with the logged-in toast and FIDO registration flags, then finishes.
     */
    protected void openRegistration(boolean logined) {
        AppLogger.flush();
        final Intent intent = new Intent(getApplicationContext(),
                Page001Activity.class);
        intent.putExtra(
                "jp.norvemex.mb.dtm.Page001Activity.EXTRA_LOGINED_TOAST", true);
        intent.putExtra(
                "jp.norvemex.mb.dtm.Page001Activity.INTENT_FIDO_REGIST", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        AppLogger.flush();
        // Got return from other activity opened for result. We don't need retry on resume
        returnedFromActivity = true;

        AppLogger.verbose(
                String.format("requestCode:%d, resultCode:%d",
                        requestCode, resultCode));
        switch (requestCode) {
        case 10:
            // Tutorial prefs are cleared for every outcome. OK starts authentication, CANCELED
            // exits through exitToBrowser, and any other result code does nothing more.
            FidoUtil.clearTutorialPrefs(getApplicationContext());

            if (resultCode == RESULT_OK) {
                startAuthFlow();
            } else if (resultCode == RESULT_CANCELED) {
                exitToBrowser();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called; the finish broadcast is sent instead, and
        // closing is left to its receivers.
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_002_s_243);
        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());
        registerReceiver(
                removeTaskReceiver, new IntentFilter(
                        "jp.norvemex.mb.dtm.FINISH_AND_REMOVE_TASK"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        tokenResultReceiver,
                        new IntentFilter(
                                "jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT"));

        // Both receivers are registered before the launching intent is processed; the returned
        // action waits in pendingAction until onPostResume.
        pendingAction = processIntentAction(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.flush();

        // Dismissing here keeps the dialog window from leaking when the activity is destroyed
        // while it is shown.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // Mirrors the two registrations in onCreate; the global receiver must be unregistered, or
        // it keeps this activity referenced.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                tokenResultReceiver);
        unregisterReceiver(removeTaskReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.flush();
        // Replaces any unconsumed pendingAction with the new intent's action; getIntent() itself
        // is not updated.
        pendingAction = processIntentAction(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.flush();
    }

    @Override
    protected void onPostResume() {
        // Runs after onResume completes, so the start dialog opens on a fully resumed activity.
        AppLogger.flush();
        super.onPostResume();

        AppLogger.verbose(
                String.format("isFidoAuthRequestIntent:%s", pendingAction));

        // A return from the tutorial skips one sessionState start; every other post-resume
        // restarts the check.
        if (returnedFromActivity) {
            returnedFromActivity = false;
        } else {
            sessionState.start(this);
        }

        // Only the dialog-005 action is consumed here; clearing it first keeps a later resume from
        // showing the dialog again.
        if ("Start002S243Activity.INTENT_ACTION_SHOW_DIALOG_005".equals(pendingAction)) {
            AppLogger.flush();
            pendingAction = null;
            showStartDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.flush();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.flush();
    }
}
