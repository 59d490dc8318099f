/*
 * Offers FIDO biometric registration, or a skip, during the tutorial and routes the user to the
 * next screen. The OK button starts registration directly when the fingerprint permission is
 * granted and a fingerprint is enrolled. Otherwise it opens Tutorial010Activity for a result under
 * request code 10, and that result either starts registration or falls back to the skip path.
 * Token results arrive as local broadcasts and are handled only when addressed to this class.
 * Success leads to Tutorial004Activity and failure to the SSO error screen.
 */
package jp.norvemex.mb.dtm;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.Date;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial003Activity extends DataUsageBaseActivity {
    /**
     * Dismissed in handleTokenResult when non-null, before the token result is checked.
     */
    ProgressDialog progressDialog;

    /**
     * Registered with the local broadcast manager in onCreate and unregistered in onDestroy, so it
     * only receives while this activity exists. A broadcast whose post-activity name is anything
     * other than this class's full name, including null, is ignored.
     */
    private BroadcastReceiver tokenResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            AppLogger.flush();

            String tokenResultPostActivity = intent.getStringExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME");
            AppLogger.debug(String.format("tokenResultPostActivity: %s", tokenResultPostActivity));

            if (Tutorial003Activity.class.getName().equals(tokenResultPostActivity))
                handleTokenResult(intent);
        }
    };

    /**
     * Passes this activity's runtime class name and Tutorial005Activity's class name to
     * FidoUtil.startAuthentication. The receiver above matches token results against this class's
     * name.
     */
    private void startFidoRegistration() {
        FidoUtil.startAuthentication(Tutorial003Activity.this,Tutorial003Activity.this.getClass().getName(), Tutorial005Activity.class.getName());
    }

    /**
     * Skip path, also taken when the FIDO tutorial returns RESULT_CANCELED. It picks one of three
     * targets: Tutorial007Activity when a refresh token is stored, Start002Activity with the
     * immediate-auth extra set when cellular data is connected, and plain Start002Activity
     * otherwise. Each branch finishes this screen.
     */
    private void navigateAfterSkip() {
        AccessToken.current();
        if (AppUtils.hasRefreshToken(Tutorial003Activity.this)) {
            // A token is already present, so proceed to Tutorial 7.

            Intent tutorial7 = new Intent(getApplicationContext(), Tutorial007Activity.class);
            startActivity(tutorial7);
            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            Tutorial003Activity.this.finish();
        } else if (AppUtils.isCellularConnected(getApplicationContext())) {
            // No token, but network is available, so navigate to the Start002Activity for authentication.

            Intent startupActivity = new Intent(getApplicationContext(), Start002Activity.class);
            startupActivity.putExtra("extraKeyImmediatelyRunningAuth", true);
            startActivity(startupActivity);
            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            Tutorial003Activity.this.finish();
        } else {
            // No token, but no network either.

            Intent startupActivity = new Intent(getApplicationContext(), Start002Activity.class);
            startActivity(startupActivity);
            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            Tutorial003Activity.this.finish();
        }
    }

    private void goToLoginCompleteScreen() {
        // The SBID library completed successfully with a token.

        AppLogger.flush();

        // The login_complete text travels as the INTENT_SHOW_TOAST extra, and Tutorial004Activity
        // shows it as a toast.
        Intent intent = new Intent(getApplicationContext(), Tutorial004Activity.class);
        intent.putExtra("jp.norvemex.mb.dtm.INTENT_SHOW_TOAST", getString(R.string.login_complete));
        startActivity(intent);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
        finish();
    }

    /**
     * Any non-null error code, whatever its description, sends the user to the SSO error activity
     * and leaves the stored preferences untouched. A missing error code is treated as success.
     */
    protected void handleTokenResult(Intent intent) {

        AppLogger.flush();

        // Finish progress dialog.

        if (progressDialog != null)
            progressDialog.dismiss();

        // Check result.

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String error = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE"),
                errorMessage = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");
        if (error != null) {

            AppLogger.error("SSO error: " + SsoException.getErrorMessage(error, errorMessage));

            startSsoErrorActivity(intent);
            return;
        } else {

            // Clear the last SSO error and the forced login flag.

            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.remove("sbid_auth_last_error_status");
            prefsEditor.remove("sbid_auth_last_error_description");
            prefsEditor.putBoolean("sbid_auth_need_force_login", false);
            // apply() writes in the background, so navigation continues without waiting for the
            // cleared state to reach storage.
            prefsEditor.apply();

            // Authentication completed successfully.

            AccessToken accessToken = AccessToken.current();

            AppLogger.debug("access token: [hidden]");
            AppLogger.debug("user ID: " + accessToken.getUserId());
            // The expiration value is given to Date as milliseconds since the epoch.
            AppLogger.debug("expiration: " + new Date(accessToken.getExpiration()));

            this.finish();
            goToLoginCompleteScreen();
        }
    }

    /**
     * Receives the launch intent from onCreate and each later intent from onNewIntent. The two
     * action checks are independent, and any other action, or null, does nothing.
     */
    protected void handleIntentAction(Intent intent) {
        String action = intent.getAction();
        AppLogger.debug(String.format("action: %s", action));

        // Launch the information page if necessary.

        if ("SBFidoUtil.INTENT_ACTION_START_FOR_RESULT".equals(action)) {

            // Uses the same request code 10 as the OK button's fallback, so onActivityResult
            // treats both launches alike.
            if (intent.getBooleanExtra("SBFidoUtil.EXTRA_TUTORIAL_010_OR_011", false)) {
                Intent tutorialIntent = new Intent(getApplicationContext(), Tutorial010Activity.class);
                startActivityForResult(tutorialIntent, 10);
            }
        }

        // An error was received from SBID.

        if ("jp.norvemex.mb.dtm.INTENT_ACTION_SSO_ERROR".equals(action)) {
            showSsoError(intent, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Tutorial prefs are cleared for any result code. Result codes other than RESULT_OK and
        // RESULT_CANCELED navigate nowhere and leave this screen showing.
        if (requestCode == 10) {
            // FIDO tutorial was shown and we have returned.

            FidoUtil.clearTutorialPrefs(getApplicationContext());

            if (resultCode == Activity.RESULT_OK) {
                startFidoRegistration();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Continue using the regular login method.
                navigateAfterSkip();
            }
        }
    }

    /**
     * The FINISH broadcast goes out through the global sendBroadcast, not the local manager used
     * for token results.
     */
    @Override
    public void onBackPressed() {
        // Back button in this activity closes everything.

        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_tutorial_003);

        LocalBroadcastManager.getInstance(this).registerReceiver(
                tokenResultReceiver,
                new IntentFilter("jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT")
        );

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        final FingerprintManager fm = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);
                        Context context = getApplicationContext();
                        // True only when the permission is granted, a fingerprint service exists,
                        // and at least one fingerprint is enrolled. The && order null-checks fm
                        // before hasEnrolledFingerprints is called.
                        boolean isFaceprintMatch =
                                (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) &&
                                        fm != null && fm.hasEnrolledFingerprints();
                        if(isFaceprintMatch){
                            AppUtils.setShow013Flag(Tutorial003Activity.this,true);
                            startFidoRegistration();
                        }
                        else {
                            Intent intent = new Intent(getApplicationContext(), Tutorial010Activity.class);
                            startActivityForResult(intent, 10);
                            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        }
                    }
                }
        );

        findViewById(R.id.skipButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        navigateAfterSkip();
                    }
                }
        );

        // The launch intent goes through the same dispatch as intents later delivered to
        // onNewIntent.
        handleIntentAction(this.getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenResultReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        AppLogger.flush();

        handleIntentAction(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
