/*
 * Runs a fingerprint (FIDO) sign-in screen whose work is split across the resume cycle. A
 * launching or new intent is stored, parsed in onResume, and the prompt is shown in onPostResume
 * if that intent asked for it. Results come back in two ways: as intent actions (FIDO result, SSO
 * error) and as in-process broadcasts (token result, FIDO success). A token result naming this
 * class cancels fidoSession and, if it carries no error code, clears the stored SSO error state
 * and opens MainActivity with the application's return URI when the flow began on the web. Failure
 * paths show a dialog or reopen the return URI in a browser, reset app state through FidoUtil and
 * broadcast FINISH.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Date;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Start002S246Activity extends DataUsageBaseActivity {
    /**
     * Calls finish on any broadcast it receives; on its own it filters nothing by action.
     */
    BroadcastReceiver removeTaskReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Set from handleIntentAction's result in onResume and consumed, then cleared, in
     * onPostResume, so each request opens the prompt once, after resume has finished.
     */
    boolean showFidoAuth;
    /**
     * Intent waiting for the next onResume to parse; it is null once handled, so an intent is
     * never parsed twice.
     */
    Intent pendingIntent;
    boolean ssoEnabled;

    /**
     * Started on every onPostResume. Its pending flag is set after a FIDO success in a
     * web-originated flow, and it is cancelled when the token result for this activity arrives.
     */
    DelayedAppCheck fidoSession;

    public Start002S246Activity() {
        showFidoAuth = false;
        pendingIntent = null;
        ssoEnabled = false;
        fidoSession = new DelayedAppCheck();
    }

    /**
     * Takes one of two paths depending on whether a fingerprint is enrolled. If one is, it records
     * ssoEnabled and starts FidoUtil authentication, passing this class's name twice. If none is,
     * it shows a dialog whose button closes the flow: a logged-in user gets a cancel result with
     * the reason "fingerprint_not_registered". Otherwise a web-originated flow reopens the return
     * URI. Either way, state is reset and FINISH is broadcast.
     */
    private void showFidoAuthentication() {
        AppLogger.flush();
        ZoneApplication application = (ZoneApplication) getApplication();
        if (FidoUtil.hasFingerprintEnrolled(getApplicationContext())) {
            Context context = getApplicationContext();
            // Reset on every attempt. It is true only when a token is held and the layout mode is
            // not -1. openMainWithUri reads it to decide whether to broadcast FINISH.
            ssoEnabled = false;
            if (AppUtils.hasRefreshToken(context)) {
                if (LayoutModePreference.getLayoutMode(context) != -1) {
                    ssoEnabled = true;
                }
            }
            application.clearBusy();
            FidoUtil.startAuthentication(this, Start002S246Activity.class.getName(),
                    Start002S246Activity.class.getName());
        } else {
            AppLogger.flush();
            FidoUtil.createDialog003(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ZoneApplication application = (ZoneApplication) getApplication();
                    // Logged-in is checked first, so a user who is both logged in and from the web
                    // gets only the cancel result, not the browser.
                    if (application.isLoggedIn()) {
                        FidoUtil.sendCancelResult(Start002S246Activity.this, "FAILURE",
                                "FIDO_APP_OTHER_ERROR", null, "fingerprint_not_registered");
                    } else if (application.isFromWeb()) {
                        openBrowserUri();
                    }
                    cancelFidoAuth();
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                }
            });
        }
    }

    /**
     * Only a web-originated flow opens MainActivity; in every case this activity finishes.
     * MainActivity receives the return URI as a string extra.
     */
    protected void openMainWithUri() {
        AppLogger.flush();
        ZoneApplication application = (ZoneApplication) getApplication();
        if (application.isFromWeb()) {
            AppLogger.flush();
            FidoUtil.setPage001Visible(getApplicationContext(), true);
            Uri uri = application.getReturnUri();
            cancelFidoAuth();
            if (!ssoEnabled) {
                sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("jp.norvemex.mb.dtm.EXTRA_CALL_WEBPAGETOP_001", uri.toString());
            // NEW_TASK together with CLEAR_TASK discards the existing task, so MainActivity
            // becomes the root and back does not return into the sign-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Treats the presence of an error-code extra as failure and hands the intent to the SSO error
     * activity. An error description without a code still counts as success. On success it removes
     * the stored last error status and description, clears the force-login flag, logs the token
     * details, and then finishes before opening the main screen.
     */
    protected void handleTokenResult(Intent intent) {
        AppLogger.flush();
        AppLogger.verbose(String.format("Start002S246Activity.hashCode: %s", this.hashCode()));
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
        String errorDescription = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");
        if (errorCode != null) {
            AppLogger.error("SSO error: " + SsoException.getErrorMessage(errorCode, errorDescription));
            startSsoErrorActivity(intent);
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("sbid_auth_last_error_status");
            editor.remove("sbid_auth_last_error_description");
            editor.putBoolean("sbid_auth_need_force_login", false);
            // apply writes to disk asynchronously, but the in-memory preferences already reflect
            // the removals for any reader that runs next.
            editor.apply();
            AccessToken accessToken = AccessToken.getInstance();
            // the token itself is kept out of the log
            AppLogger.debug("access token: " + (accessToken.getAccessToken() != null ? "***" : "null"));
            AppLogger.debug("user ID: " + accessToken.getUserId());
            AppLogger.debug("expiration: " + new Date(accessToken.getExpiration()));
            finish();
            openMainWithUri();
        }
    }

    /**
     * Shows a dialog only for web-originated flows; otherwise nothing is displayed and the flow
     * stays where it is. The positive button sends the user back to the return URI in a browser,
     * resets FIDO state and broadcasts FINISH.
     */
    protected void showErrorDialog(String errorStatus, String errorCode,
            String errorDescription) {
        AppLogger.flush();
        ZoneApplication application = (ZoneApplication) getApplication();
        if (application.isFromWeb()) {
            final Uri uri = application.getReturnUri();
            DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    AppLogger.flush();
                    cancelFidoAuth();
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                }

            };
            AppLogger.debug("errorStatus:" + errorStatus);
            AppLogger.debug("errorCode:" + errorCode);
            AppLogger.debug("errorDesc:" + errorDescription);
            FidoUtil.showErrorDialog(this, errorStatus, errorCode, errorDescription, positive);
        }
    }

    /**
     * Does nothing unless the flow came from the web. It then opens the return URI in a new
     * browser task and, like the error dialog's button, resets state and broadcasts FINISH.
     */
    protected void openBrowserUri() {
        AppLogger.flush();
        ZoneApplication application = (ZoneApplication) getApplication();
        if (application.isFromWeb()) {
            Uri uri = application.getReturnUri();
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            cancelFidoAuth();
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        }
    }

    /**
     * Treats every result other than exactly "SUCCESS", including a missing extra (null), as
     * failure. A cancelled operation goes straight back to the browser, and any other status shows
     * the error dialog. On success it only marks fidoSession pending for web flows; the main
     * screen is opened by handleTokenResult, not here.
     */
    protected void handleFidoResult(Intent intent) {
        AppLogger.flush();
        ZoneApplication application = (ZoneApplication) getApplication();
        String result = intent.getStringExtra("result");
        if (!"SUCCESS".equals(result)) {
            String errorStatus = intent.getStringExtra("errorStatus");
            String errorCode = intent.getStringExtra("errorCode");
            String errorDescription = intent.getStringExtra("errorDescription");
            AppLogger.warn(String.format("errorStatus:%s", errorStatus));
            AppLogger.warn(String.format("errorCode:%s", errorCode));
            AppLogger.warn(String.format("errorDesc:%s", errorDescription));
            if ("OPERATION_CANCELED".equals(errorStatus)) {
                openBrowserUri();
            } else {
                showErrorDialog(errorStatus, errorCode, errorDescription);
            }
        } else {
            if (application.isFromWeb()) {
                fidoSession.pending.set(true);
            }
        }
    }

    /**
     * Each FINISH broadcast in this class is preceded by this reset.
     */
    protected void cancelFidoAuth() {
        AppLogger.flush();
        FidoUtil.resetAppState(this);
    }

    /**
     * Returns true only for the REQUEST_FIDO_AUTH action; onResume stores the result in
     * showFidoAuth. The FIDO-result and SSO-error actions both return false, which also clears any
     * earlier request. An intent carries a single action, so at most one branch runs.
     */
    protected boolean handleIntentAction(Intent intent) {
        AppLogger.flush();
        String action = intent.getAction();
        AppLogger.verbose(String.format("action:%s", action));
        ZoneApplication application = (ZoneApplication) getApplication();
        if ("SBFidoManager.INTENT_ACTION_FIDO_RESULT".equals(action)) {
            handleFidoResult(intent);
        }
        if ("jp.norvemex.mb.dtm.INTENT_ACTION_SSO_ERROR".equals(action)) {
            final String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
            final String errorDescription = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");
            // The dialog button chooses by the same precedence as showFidoAuthentication: a
            // logged-in user gets a cancel result carrying the captured SSO error code and
            // description. Otherwise a web flow reopens the return URI with CLEAR_TOP. Unlike the
            // other failure paths, this one also finishes the activity itself.
            showSsoError(intent, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ZoneApplication application = (ZoneApplication) getApplication();
                    if (application.isLoggedIn()) {
                        FidoUtil.sendCancelResult(Start002S246Activity.this, "FAILURE",
                                "FIDO_APP_OTHER_ERROR", errorCode, errorDescription);
                    } else if (application.isFromWeb()) {
                        Uri uri = application.getReturnUri();
                        Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
                        i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i2);
                    }
                    cancelFidoAuth();
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                    finish();
                }
            });
        }
        if ("Start002S246Activity.INTENT_ACTION_REQUEST_FIDO_AUTH".equals(action)) {
            showFidoAuth = true;
            return true;
        }
        return false;
    }

    /**
     * Neither calls super nor finishes. Back only broadcasts FINISH, so whether this screen closes
     * depends on whoever receives that action.
     */
    @Override
    public void onBackPressed() {
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    /**
     * Each token result carries the name of the activity meant to handle it; broadcasts naming any
     * other class are ignored. fidoSession is cancelled before the result is handled.
     */
    private BroadcastReceiver tokenResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.flush();
            AppLogger.verbose(String.format("Start002S246Activity.hashCode: %s",
                    Start002S246Activity.this.hashCode()));
            String tokenResultPostActivity = intent
                    .getStringExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME");
            AppLogger.debug(String.format("tokenResultPostActivity: %s", tokenResultPostActivity));
            if (Start002S246Activity.class.getName().equals(tokenResultPostActivity)) {
                fidoSession.cancel();
                handleTokenResult(intent);
            }
        }
    };

    /**
     * Has the same effect as a "SUCCESS" result in handleFidoResult, for results delivered by
     * broadcast instead of by intent.
     */
    private BroadcastReceiver fidoSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.flush();
            if (((ZoneApplication) getApplication()).isFromWeb()) {
                fidoSession.pending.set(true);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_002_s_246);
        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());
        // These receivers are registered with LocalBroadcastManager, so only broadcasts sent
        // through it inside this process reach them; onDestroy unregisters both.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(this.tokenResultReceiver, new IntentFilter(
                "jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT"));
        broadcastManager.registerReceiver(this.fidoSuccessReceiver, new IntentFilter(
                "SBFidoManager.INTENT_ACTION_FIDO_SUCCESS_TO_SEQ151_OR_SEQ246"));
        // A recreated activity has already handled its launching intent.
        if (savedInstanceState == null)
            pendingIntent = getIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.flush();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.tokenResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.fidoSuccessReceiver);
    }

    /**
     * Neither calls super nor setIntent, so getIntent still returns the launching intent; a copy
     * is kept for the onResume that follows.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.flush();
        pendingIntent = new Intent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.flush();
    }

    /**
     * Runs after onResume, so a request flagged there during the same resume is seen here. The
     * flag is cleared before the prompt opens so a later resume does not show it again.
     */
    @Override
    protected void onPostResume() {
        AppLogger.flush();
        super.onPostResume();
        AppLogger.verbose(String.format("isShowFidoAuth:%b", showFidoAuth));
        fidoSession.start(this);
        if (showFidoAuth) {
            AppLogger.flush();
            showFidoAuth = false;
            showFidoAuthentication();
        }
    }

    /**
     * Example: an intent with action REQUEST_FIDO_AUTH makes handleIntentAction return true and
     * onPostResume shows the prompt. With no pending intent, showFidoAuth keeps its previous
     * value.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.flush();
        if (pendingIntent != null) {
            showFidoAuth = handleIntentAction(pendingIntent);
        }
        pendingIntent = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.flush();
    }
}
