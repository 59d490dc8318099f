/*
 * Runs the start screen's sign-in. The OK button calls startAuth, which by connection and
 * fingerprint state either shows Tutorial011 (request 11) or calls startMainFlow. startMainFlow
 * continues with a stored refresh token via launchNextScreen or opens the SSO browser. The SSO
 * result returns as a local broadcast to tokenResultReceiver, which passes it to handleAuthResult.
 * Launch and new intents wait in pendingIntent until the next onResume routes them through
 * handleIntent. The subclasses override these protected steps, so changing how one step calls
 * another also changes their flows.
 */
package jp.norvemex.mb.dtm;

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

public class Start002Activity extends DataUsageBaseActivity {
    ProgressDialog progressDialog;
    /**
     * Intent still to be routed. onCreate sets it to the launch intent and onNewIntent to a copy
     * of each new intent; onResume handles it and nulls it so it runs once.
     */
    Intent pendingIntent = null;

    /**
     * Cellular, and no data connection at all, both go straight to startMainFlow; only a data
     * connection without cellular reaches the IdP, fingerprint and tutorial checks.
     */
    protected void startAuth() {
        if (AppUtils.isCellularConnected(getApplicationContext())) {
            startMainFlow();
        } else if (AppUtils.isDataConnected(getApplicationContext())) {
            FingerprintManager fingerprintManager =
                    (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            boolean hasFingerprintPermission =
                    getApplicationContext().checkSelfPermission(
                            "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED;
            // The short-circuit keeps hasEnrolledFingerprints from being called without the
            // permission or on a null manager.
            boolean hasFingerprintEnrolled =
                    hasFingerprintPermission && fingerprintManager != null
                            && fingerprintManager.hasEnrolledFingerprints();
            boolean hasLastIdProviderId =
                    FidoUtil.hasIdProviderId(getApplicationContext());
            // With a saved IdP id and an enrolled fingerprint, a set logout-first flag (unless
            // isSeq151AuthAndCancel) skips auth. MainActivity opens, FINISH is broadcast and the
            // flag is cleared so this happens once.
            if (hasLastIdProviderId && hasFingerprintEnrolled) {
                if (AppUtils.shouldShowLogoutFirstDialog(getApplicationContext()) &&
                        !AppUtils.isSeq151AuthAndCancel(this)) {
                    ZoneApplication app = (ZoneApplication) getApplication();
                    app.setNotified(true);
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mainIntent);
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                    AppUtils.setLogoutFirstDialogFlag(getApplicationContext(), false);
                } else {
                    // Tutorial011 is shown unless disabled; onActivityResult matches its request
                    // code 11 and continues into startMainFlow on RESULT_OK. The branch below
                    // applies the same rule.
                    if (FidoUtil.isTutorial011Disabled(getApplicationContext())) {
                        startMainFlow();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), Tutorial011Activity.class);
                        startActivityForResult(intent, 11);
                    }
                }
            } else {
                if (FidoUtil.isTutorial011Disabled(getApplicationContext())) {
                    startMainFlow();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Tutorial011Activity.class);
                    startActivityForResult(intent, 11);
                }

            }
        } else {
            startMainFlow();
        }
    }

    /**
     * Runs on the SSO result passed on by tokenResultReceiver. A non-null error code routes to
     * startSsoErrorActivity. Otherwise the stored last error is removed and forced login is
     * switched off before this screen finishes and the next one opens.
     */
    protected void handleAuthResult(final Intent intent) {
        AppLogger.flush();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String error = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
        String errorDescription = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");
        if (error != null) {
            AppLogger.error("SSO error: " + SsoException.getErrorMessage(error, errorDescription));
            startSsoErrorActivity(intent);
        } else {
            SharedPreferences.Editor editor = prefer.edit();
            editor.remove("sbid_auth_last_error_status");
            editor.remove("sbid_auth_last_error_description");

            editor.putBoolean("sbid_auth_need_force_login", false);

            editor.apply();

            AccessToken token = AccessToken.getInstance();

            // the token value itself is not written to the log
            AppLogger.debug("access token: " + (token.getAccessToken() != null ? "****" : null));
            AppLogger.debug("user ID: " + token.getUserId());
            AppLogger.debug("expiration: " + new Date(token.getExpirationTime()));

            finish();
            launchNextScreen();
        }
    }

    /**
     * Only stores a copy, which is routed in the onResume that follows; setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        pendingIntent = new Intent(intent);
    }

    /**
     * Clears cached speed-limit, billing and point data first. It then continues with a refresh
     * token if one is stored, or else opens the SSO browser tagged with this class name;
     * tokenResultReceiver compares that tag when the result comes back.
     */
    protected void startMainFlow() {
        AppLogger.flush();
        AppUtils.clearSpeedLimitResult(this);

        AppUtils.clearBillingInfoPrefs(this);
        AppUtils.clearPointInfoPrefs(this);
        AccessToken.getInstance();
        if (AppUtils.hasRefreshToken(this)) {
            launchNextScreen();
        } else {
            FidoUtil.launchSsoBrowser(getApplicationContext(), this,
                    Start002Activity.class.getName());
        }
    }

    /**
     * Returns true when it started a screen or the auth flow, false when no case matched; the
     * subclasses build on that value. Cases are tried in order: start-for-result without the
     * tutorial-010-or-011 flag, the SSO error action, an overlay intent extra, then the
     * immediate-auth extra.
     */
    protected boolean handleIntent(Intent intent) {
        boolean showing = false;
        String action = intent.getAction();
        if ("SBFidoUtil.INTENT_ACTION_START_FOR_RESULT".equals(action) &&
                !intent.getBooleanExtra("SBFidoUtil.EXTRA_TUTORIAL_010_OR_011", false)) {
            Intent newIntent = new Intent(getApplicationContext(),
                    Tutorial011Activity.class);
            // no extra
            startActivityForResult(newIntent, 11);
            showing = true;
        } else if ("jp.norvemex.mb.dtm.INTENT_ACTION_SSO_ERROR".equals(action)) {
            showSsoError(intent, null);
            showing = true;
        } else {
            Intent overlayIntent =
                    intent.getParcelableExtra(FidoUtil.EXTRA_OVERLAY_INTENT);
            if (overlayIntent != null) {
                AppLogger.flush();
                startActivity(overlayIntent);
                showing = true;
            } else if (intent.getBooleanExtra("extraKeyImmediatelyRunningAuth", false)) {
                startAuth();
                showing = true;
            }
        }
        return showing;
    }

    /**
     * Sequences other than 121, 151 and 152 go back to MainActivity, which routes them again.
     */
    protected void launchNextScreen() {
        AppLogger.flush();
        ZoneApplication app =
                (ZoneApplication) getApplication();
        SharedPreferences prefer =
                getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences prefer_def =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // These terms, layout and IdP values are only logged; the route depends on
        // determineSequence alone.
        boolean hasAgree = prefer.getBoolean("terms_of_use_agreed_flag-4", false);
        int mode = LayoutModePreference.getLayoutMode(getApplicationContext());
        boolean unselectedLayout = mode == -1;
        String idp_id = prefer_def.getString("id_provider_id", null);
        FidoUtil.SequenceState seq = FidoUtil.determineSequence(this);
        AppLogger.verbose(String.format("hasAgree: %b", hasAgree));
        AppLogger.verbose(String.format("unselectedLayout: %b", unselectedLayout));
        AppLogger.verbose(String.format("idp_id: %s", idp_id));
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Any sequence other than the three named keeps the plain MainActivity intent built above;
        // SEQ_151 and SEQ_152 add the refresh and logged-in toast extras.
        switch (seq) {
            case SEQ_121:
                // show Tutorial007
                intent = new Intent(getApplicationContext(), Tutorial007Activity.class);
                intent.putExtra("jp.norvemex.mb.dtm.INTENT_SHOW_TOAST",
                        getString(R.string.login_complete));
                break;

            case SEQ_151:
            case SEQ_152:
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", true);
                intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LOGINED_TOAST", true);
                break;

            default:
                break;
        }
        startActivity(intent);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
        finish();
    }

    /**
     * Only request 11 is handled. Tutorial prefs are cleared for every result, but auth continues
     * only on RESULT_OK, so a cancelled tutorial leaves the user here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
        AppLogger.flush();
        switch (requestCode) {
            case 11:
                AppLogger.flush();
                FidoUtil.clearTutorialPrefs(getApplicationContext());
                if (resultCode == Activity.RESULT_OK) {
                    // start auth
                    AppLogger.flush();
                    startMainFlow();
                }
                break;
            default:
                break;
        }
    }

    /**
     * There is no super call, so back never finishes this activity directly; it only sends the
     * FINISH broadcast.
     */
    @Override
    public void onBackPressed() {
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_002);

        findViewById(R.id.gotodebug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        findViewById(R.id.gotodebug).setVisibility(View.GONE);

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        // Both receivers stay registered from here until onDestroy, so they also fire while the
        // activity is stopped. The token receiver goes through LocalBroadcastManager and so only
        // gets broadcasts from this app's process.
        registerReceiver(removeTaskReceiver, new IntentFilter("jp.norvemex.mb.dtm.FINISH_AND_REMOVE_TASK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenResultReceiver,
                new IntentFilter("jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT"));

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAuth();
            }
        });

        pendingIntent = getIntent();

        AppConfig.setDebugMode(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenResultReceiver);
        unregisterReceiver(removeTaskReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.flush();

        // Nulling it means a resume with no new intent routes nothing.
        if (pendingIntent != null) {
            handleIntent(pendingIntent);
            pendingIntent = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Finishes the activity and removes its task from recents when FINISH_AND_REMOVE_TASK is
     * broadcast.
     */
    BroadcastReceiver removeTaskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishAndRemoveTask();
        }
    };

    private BroadcastReceiver tokenResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.flush();
            final String tokenResultPostActivityName =
                    intent.getStringExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME");
            AppLogger.debug(String.format("tokenResultPostActivity: %s",
                    tokenResultPostActivityName));
            // Results tagged for another activity are ignored. startMainFlow, which both
            // subclasses inherit, uses this same class name, so their SSO results are handled here
            // too.
            if (Start002Activity.class.getName().equals(tokenResultPostActivityName)) {
                handleAuthResult(intent);
            }
        }
    };
}
