/*
 * Start-screen subclass that checks auth state on each resume. When there is no refresh token and
 * no cellular connection, it offers a dialog leading to FIDO auth or Tutorial010 (request 10).
 * authTimer's pending flag and authRunning track a started SSO attempt across resumes.
 * ssoErrorIntent holds an SSO error until onResume shows it, and fidoRegisterRequested decides
 * whether MainActivity is asked to register FIDO. New intents are handled as they arrive instead
 * of waiting in pendingIntent.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.mb.auth.AccessToken;

public class Start002S152Activity extends Start002Activity {
    /**
     * Set only by onAuthSucceeded; startAuth, startMainFlow and finishAuthAttempt clear it, and
     * launchMainAndFinish reads it.
     */
    boolean fidoRegisterRequested = false;
    /**
     * Limits the auth error dialog in onResume to once per instance; opening Tutorial010 from an
     * intent also sets it.
     */
    boolean tutorialShown = false;
    AlertDialog timeoutDialog = null;
    /**
     * True once the SSO browser is opened or the timer task runs. onStop clears it, and while it
     * is true onResume skips handleAuthState.
     */
    boolean authRunning = false;
    Intent ssoErrorIntent = null;

    DelayedAppCheck authTimer = new DelayedAppCheck();

    private void onAuthSucceeded() {
        AppLogger.flush();
        fidoRegisterRequested = true;
        FidoUtil.startAuthentication(this, Start002Activity.class.getName(),
                MainActivity.class.getName());
    }

    protected void showAuthErrorDialog() {
        // Only a data connection without cellular gets the dialog, which is the case where
        // handleAuthState could not start SSO. Fingerprint enrolment is read once, when the dialog
        // is built.
        if (!AppUtils.isCellularConnected(getApplicationContext())
                && AppUtils.isDataConnected(getApplicationContext())) {
            final boolean fingerprintEnrolled =
                    FidoUtil.hasFingerprintEnrolled(getApplicationContext());
            timeoutDialog = FidoUtil.createAuthDialog(this, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishAuthAttempt();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishAuthAttempt();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fingerprintEnrolled) {
                        AppUtils.setShow013Flag(Start002S152Activity.this, true);
                        onAuthSucceeded();
                    } else {
                        startActivityForResult(new Intent(getApplicationContext(),
                                Tutorial010Activity.class),
                                10);
                    }
                }
            });
        }
    }

    /**
     * Clearing the request first means a refresh token found by handleAuthState opens MainActivity
     * without the FIDO register extra.
     */
    protected void finishAuthAttempt() {
        AppLogger.flush();
        fidoRegisterRequested = false;
        boolean loginedOrBrowserOpened = handleAuthState();
        if (loginedOrBrowserOpened) {
        } else if (AppUtils.isDataConnected(getApplicationContext())) {
        }
        // not logined and not data connection:
        // Do nothing
    }

    /**
     * Returns false only with no refresh token and no cellular link; otherwise it has opened
     * MainActivity or the SSO browser. authRunning and the pending flag are set before the browser
     * opens, so the next onResume starts the timer instead of re-checking.
     */
    protected boolean handleAuthState() {
        boolean updatedState = true;
        AppLogger.flush();
        AccessToken token = AccessToken.getInstance();
        if (AppUtils.hasRefreshToken(this)) {
            launchMainAndFinish();
            updatedState = true;
        } else {
            if (AppUtils.isCellularConnected(getApplicationContext())) {
                authRunning = true;
                authTimer.pending.set(true);
                FidoUtil.launchSsoBrowser(getApplicationContext(), this,
                        Start002Activity.class.getName());
                updatedState = true;
            } else {
                updatedState = false;
            }
        }
        return updatedState;
    }

    protected void launchMainAndFinish() {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", true);
        i.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LOGINED_TOAST", true);
        if (fidoRegisterRequested) {
            // Request register FIDO auth
            i.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REQUEST_FIDO_REGIST", true);
        }
        startActivity(i);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
        finish();
    }

    @Override
    protected void startAuth() {
        AppLogger.flush();
        fidoRegisterRequested = false;
        super.startAuth();
    }

    @Override
    protected void handleAuthResult(final Intent intent) {
        AppLogger.flush();
        authTimer.cancel();
        super.handleAuthResult(intent);
    }

    @Override
    protected void startMainFlow() {
        AppLogger.flush();
        fidoRegisterRequested = false;
        // Armed before super, which may open the SSO browser or, with a refresh token, reach
        // launchMainAndFinish.
        authTimer.pending.set(true);
        super.startMainFlow();
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        AppLogger.flush();
        boolean handled = true;
        String action = intent.getAction();
        AppLogger.verbose(String.format("action:%s", action));
        // Reset so only the latest intent's error is kept. The start-for-result case below is the
        // base one inverted: with the tutorial-010-or-011 flag set it opens Tutorial010, and
        // without it the base opens Tutorial011.
        ssoErrorIntent = null;
        if ("SBFidoUtil.INTENT_ACTION_START_FOR_RESULT".equals(action) &&
                intent.getBooleanExtra("SBFidoUtil.EXTRA_TUTORIAL_010_OR_011", false)) {
            tutorialShown = true;
            Intent newIntent = new Intent(getApplicationContext(), Tutorial010Activity.class);
            startActivityForResult(newIntent, 10);
        } else if ("jp.norvemex.mb.dtm.INTENT_ACTION_SSO_ERROR".equals(action)) {
            ssoErrorIntent = new Intent(intent);
        } else {
            handled = super.handleIntent(intent);
        }
        return handled;
    }

    @Override
    protected void launchNextScreen() {
        AppLogger.flush();
        launchMainAndFinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
        AppLogger.flush();
        AppLogger.verbose(String.format("requestCode:%d, resultCode:%d",
                requestCode, resultCode));
        // Request 10 is handled here without super. Tutorial prefs are cleared, OK goes to FIDO
        // auth, CANCELED shows dialog 008 whose button goes through finishAuthAttempt, and other
        // results do nothing.
        switch (requestCode) {
            case 10:
                FidoUtil.clearTutorialPrefs(getApplicationContext());
                if (resultCode == Activity.RESULT_OK) {
                    onAuthSucceeded();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    FidoUtil.showDialog008(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAuthAttempt();
                        }
                    });
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, result);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());
        Intent intent = getIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());
        AppLogger.verbose(String.format("isRunningAuth: %b", authRunning));
        // The order decides the outcome. A stored SSO error wins and cancels the timer; otherwise
        // an armed timer starts with a task that marks auth as running. Only with no auth running
        // is handleAuthState called, and its false result opens the error dialog at most once.
        // super.onResume has already routed any pending launch intent.
        if (ssoErrorIntent != null) {
            authTimer.cancel();
            showSsoError(ssoErrorIntent, null);
        } else if (authTimer.pending.get()) {
            AppLogger.verbose(String.format("mAuthCancelTimer.check: %b",
                    authTimer.pending.get()));
            authTimer.startWithTask(this, new Runnable() {
                @Override
                public void run() {
                    authRunning = true;
                }
            });
        } else if (!authRunning && !handleAuthState()) {
            if (!tutorialShown) {
                tutorialShown = true;
                showAuthErrorDialog();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.flush();
        // Lets the next resume re-check auth state after returning from the browser or another
        // screen, unless the timer is armed.
        authRunning = false;
    }
}
