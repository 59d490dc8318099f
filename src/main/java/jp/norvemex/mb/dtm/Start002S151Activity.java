/*
 * Start-screen subclass that adds a fingerprint (FIDO) step each time it returns to the
 * foreground. onStop raises showingFidoAuth, and handleIntent in the inherited onResume may reset
 * it. onPostResume, which runs after onResume, then acts on it: cellular retries the token flow,
 * an enrolled fingerprint requests FIDO auth once per instance, and otherwise dialog 003 offers a
 * retry. Intents with the FIDO result action go to handleFidoResult.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.mb.auth.AccessToken;

public class Start002S151Activity extends Start002Activity {
    boolean showingFidoAuth = false;
    /**
     * This is per instance: after the first fingerprint pass, later ones set the Seq151 flag
     * instead of asking again, and a recreated activity starts from false.
     */
    boolean fidoAuthDone = false;

    private AlertDialog errorDialog = null;

    private void dismissErrorDialog() {
        if (errorDialog != null &&
                errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    /**
     * Without a refresh token the SSO flow starts only on cellular; otherwise nothing happens and
     * the user stays on this screen.
     */
    protected void retryAuthFlow() {
        AppLogger.flush();
        AccessToken token = AccessToken.getInstance();
        if (AppUtils.hasRefreshToken(this)) {
            launchMain();
        } else {
            if (AppUtils.isCellularConnected(getApplicationContext())) {
                startMainFlow();
            }
        }
    }

    protected void requestFidoAuth() {
        AppLogger.flush();

        FidoUtil.startAuthentication(this, Start002Activity.class.getName(),
                Start002S151Activity.class.getName());
    }

    protected void launchMain() {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", true);
        i.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LOGINED_TOAST", true);
        startActivity(i);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
        finish();
    }

    @Override
    protected void startAuth() {
        AppLogger.flush();
        super.startAuth();
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        AppLogger.flush();
        boolean isShowFidoAuth = false;
        String action = intent.getAction();
        AppLogger.verbose(String.format("action:%s", action));
        // Cleared first, so a FIDO result or an intent the base class handles leaves it false and
        // onPostResume does not prompt again. The REQUEST_FIDO_AUTH action sets it, and the return
        // value mirrors the flag.
        showingFidoAuth = false;
        if ("SBFidoManager.INTENT_ACTION_FIDO_RESULT".equals(action)) {
            handleFidoResult(intent);
            isShowFidoAuth = showingFidoAuth;
        } else if ("Start002S151Activity.INTENT_ACTION_REQUEST_FIDO_AUTH".equals(action)) {
            showingFidoAuth = true;
            isShowFidoAuth = showingFidoAuth;
        } else {
            boolean handled = super.handleIntent(intent);
            if (handled) {
                showingFidoAuth = false;
            }
            isShowFidoAuth = showingFidoAuth;
        }
        return isShowFidoAuth;
    }

    /**
     * Replaces the base sequence routing, so both a stored refresh token and a successful SSO
     * result open MainActivity with the refresh and toast extras.
     */
    @Override
    protected void launchNextScreen() {
        AppLogger.flush();
        launchMain();
    }

    protected void handleFidoResult(Intent intent) {
        AppLogger.flush();
        String result = intent.getStringExtra("result");
        // Anything but SUCCESS, including a missing result, counts as a failure, and success needs
        // no action here. Errors other than a cancel replace any open error dialog.
        if (!"SUCCESS".equals(result)) {
            String errorStatus = intent.getStringExtra("errorStatus");
            String errorCode = intent.getStringExtra("errorCode");
            String errorDesc =
                    intent.getStringExtra("errorDescription");
            AppLogger.warn(String.format("errorStatus:%s", errorStatus));
            AppLogger.warn(String.format("errorCode:%s", errorCode));
            AppLogger.warn(String.format("errorDesc:%s", errorDesc));
            if ("OPERATION_CANCELED".equals(errorStatus)) {
                // SEQ-151 上で指紋認証をキャンセルした
                AppUtils.setSeq151Flag(this, true);

                // token がない場合のリトライ処理を呼び出す
                retryAuthFlow();
            } else {
                dismissErrorDialog();
                errorDialog = FidoUtil.createErrorDialog(this, errorStatus, errorCode, errorDesc, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
        // This runs before onResume. Clearing the flag on a successful Tutorial011 keeps
        // onPostResume from also requesting FIDO while super continues into startMainFlow. super
        // is called for every result.
        switch (requestCode) {
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    showingFidoAuth = false;
                    break;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.flush();
        AppLogger.verbose("Start002S151Activity#onCreate");
        AppUtils.logAuthState(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.flush();
    }

    @Override
    protected void onPause() {
        // The error dialog is not kept over a paused screen; a later failure builds a new one.
        dismissErrorDialog();
        super.onPause();
        AppLogger.flush();
    }

    @Override
    protected void onPostResume() {
        AppLogger.flush();
        super.onPostResume();
        AppLogger.verbose(String.format("isShowFidoAuth:%b",
                showingFidoAuth));
        // Checked here rather than in onResume so that handleIntent has already set or cleared the
        // flag.
        if (showingFidoAuth) {
            showingFidoAuth = false;
            if (AppUtils.isCellularConnected(getApplicationContext())) {
                AppLogger.flush();
                retryAuthFlow();
            } else if (FidoUtil.hasFingerprintEnrolled(getApplicationContext())) {
                AppLogger.flush();
                if (!fidoAuthDone) {
                    SharedPreferences prefer =
                            PreferenceManager.getDefaultSharedPreferences(Start002S151Activity.this);
                    // The time of this request is stored under the last-date key.
                    Long time = System.currentTimeMillis();
                    Long last = prefer.getLong("pref.start002.s151.fido.auth.last.date", Long.MIN_VALUE);
                    prefer.edit().putLong("pref.start002.s151.fido.auth.last.date", time).apply();

                    requestFidoAuth();
                }
                else {
                    // 指紋認証を一度行っているので
                    AppUtils.setSeq151Flag(this, true);
                }

                // Set whichever inner branch ran, so later resumes only set the Seq151 flag.
                fidoAuthDone = true;
            } else {
                AppLogger.flush();
                dismissErrorDialog();

                errorDialog = FidoUtil.createDialog003(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryAuthFlow();
                    }
                });
            }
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
        // Every stop arms the FIDO check, including stops caused by this activity's own tutorial,
        // browser or FIDO screens. handleIntent and onActivityResult can clear it before
        // onPostResume runs.
        showingFidoAuth = true;
    }
}
