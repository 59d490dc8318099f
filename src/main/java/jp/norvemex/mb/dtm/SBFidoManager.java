/*
 * Takes FIDO authentication, registration and deregistration requests as intents or local
 * broadcasts, does the work, and hands the result back to the requesting activity. onCreate and
 * onNewIntent pass each intent to checkIntent, which dispatches on the action; startFidoFlow
 * stores the request fields in ZoneApplication, rejects a reused state value while busy, checks
 * fingerprint capability, and then either runs AuthenticateTask with the saved id_provider_id or
 * starts a login consent. The AsyncTasks fetch trigger and response URLs over HTTP, call
 * FIDOAPSBSDK on the background thread and post the outcome through a main-thread Handler to
 * sendAuthResult or sendRegistResult. Those methods AES-encrypt a JSON payload with the caller's
 * key and start the caller's activity. State is shared through ZoneApplication and the default
 * SharedPreferences, and the four local receivers are registered in onCreate and unregistered in
 * onDestroy.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.AuthStatus;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.sbfido.FIDOAPSBSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity handles interactions related to SoftBank
 * FIDO SDK. This includes FIDO SDK initialization, FIDO user registration,
 * FIDO user authentication, and FIDO user deregistration.
 */
public class SBFidoManager extends AppCompatActivity {


    private static final Integer REQUEST_CODE_FIDO = 0x0030;
    private static final Integer REQUEST_CODE_SSO = 0x0037;

    /**
     * Caller package read from the "SBFidoManager.returnPackage" extra by checkIntent, then passed
     * as the first argument to AccessToken.authenticate or deregister.
     */
    private String returnPackage;
    /**
     * Set to this class's fully qualified name just before authenticate or deregister, which
     * receive it as their second argument.
     */
    private String selfClassName;
    private boolean fromOtherApp = false;
    private Intent pendingIntent = null;

    /**
     * Created and shown by handleLoginUri while the login runs. It stays null until the first
     * login URI, which is why tokenResultReceiver checks for null before dismissing it.
     */
    ProgressDialog progressDialog;
    /**
     * Data URI of the last VIEW intent that was neither relaunched from history nor taken by
     * FidoUtil.handleOtherAppIntent.
     */
    Uri pendingUri;

    /**
     * Handles the SSO token result: reports an error back to the calling app,
     * or forwards the result within this app.
     */
    private BroadcastReceiver tokenResultReceiver = new BroadcastReceiver() {
        // Runs for ACTION_TOKEN_RESULT local broadcasts, sent by the SSO error paths in
        // checkIntent and handleLoginUri and registered for in onCreate.
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.flush();
            AppLogger.info("mTokenResultReceiver");

            // Closes the login progress dialog opened by handleLoginUri, because that dialog
            // cannot be cancelled by the user.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            ZoneApplication app = ((ZoneApplication) getApplication());

            String errorCode = intent.getStringExtra(
                    "jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
            String detail = intent.getStringExtra(
                    "jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");
            // The error path is taken only when an error code is present and isLoggedIn is true;
            // checkIntent sets that flag for requests from another package. An in-app request is
            // forwarded below even when it carries an error code.
            if ((errorCode != null) && app.isLoggedIn()) {
                AppLogger.error("SSO error: " + SsoException.getErrorMessage(
                        errorCode, detail));
                // getPageId holds the action of the original request, stored by startFidoFlow. For
                // example, a "jp.norvemex.mb.sso.FIDO_DEREGISTER_AUTHENTICATION" request is
                // answered with the deregister-authentication result action.
                sendFailureResult("FIDO_APP_OTHER_ERROR", errorCode, detail,
                        getResultAction(app.getPageId()), null);
                // The FINISH intent goes out through Context.sendBroadcast, not through the
                // LocalBroadcastManager used for the other messages in this class.
                sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                FidoUtil.resetAppState(SBFidoManager.this);
                finish();

            } else {
                AppUtils.clearSeq151Flag(context);
                // This activity name was stored with setBaseUrl by checkIntent from the
                // EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME extra. It is copied into the redirect so
                // the listener knows where the result should go.
                String returnActivityName = app.getBaseUrl();
                // Copying the received intent keeps every SSO extra, including any error code and
                // description, in the redirected broadcast.
                Intent redirectIntent = new Intent(intent);

                AppLogger.verbose("------------------------------");
                FidoUtil.logIntent(redirectIntent);

                redirectIntent.setAction("jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT");
                redirectIntent.putExtra(
                        "SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME",
                        returnActivityName);
                redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                AppLogger.verbose("------------------------------");
                FidoUtil.logIntent(redirectIntent);
                // Sent locally, so only receivers registered with this process's
                // LocalBroadcastManager get the redirected result.
                LocalBroadcastManager.getInstance(SBFidoManager.this)
                        .sendBroadcast(redirectIntent);
                finish();

            }
        }
    };

    /**
     * Forwards FIDO authentication and deregistration-authentication results
     * to the activity that requested them.
     */
    private BroadcastReceiver fidoAuthResultReceiver = new BroadcastReceiver() {
        // Handles ACTION_FIDO_AUTH_RESULT and ACTION_FIDO_DEREGISTER_AUTH_RESULT. It forwards a
        // copy of the broadcast to the activity stored as referer, and then finishes this
        // activity.
        @Override
        public void onReceive(Context context, Intent intent) {

            AppLogger.flush();
            AppLogger.verbose("mFidoAuthResultReceiver hash: " + hashCode());
            String action = intent.getAction();
            // The "result" extra is compared against "SUCCESS" below; a missing extra counts as
            // not successful.
            String result = intent.getStringExtra("result");
            AppLogger.info(String.format("mFidoAuthResultReceiver:%s", result));
            FidoUtil.logIntent(intent);

            ZoneApplication app = ((ZoneApplication) getApplication());

            // The referer is the class name checkIntent read from the
            // "SBFidoManager.returnActivity" extra. When it is null, nothing is forwarded and the
            // activity still finishes.
            String postActivityName = app.getReferer();
            AppLogger.debug(String.format("postActivityName: %s", postActivityName));
            if (postActivityName != null) {
                Intent fwdIntent = new Intent(intent);

                // A deregister-authentication result leaves the referer in place, so
                // fidoDeregResultReceiver can still route the later deregistration result to the
                // same activity and clear it there.
                if ("jp.norvemex.mb.sso.ACTION_FIDO_DEREGISTER_AUTH_RESULT".equals(action)) {
                    fwdIntent.setAction("SBFidoManager.INTENT_ACTION_FIDO_DEREG_AUTH_RESULT");

                } else {
                    // A plain authentication result clears the referer here, so it is routed at
                    // most once.
                    app.setReferer(null);
                    fwdIntent.setAction("SBFidoManager.INTENT_ACTION_FIDO_RESULT");
                }

                // The target class is always resolved inside the jp.norvemex.mb.dtm package,
                // whatever package the referer name suggests.
                fwdIntent.setClassName("jp.norvemex.mb.dtm", postActivityName);

                // Both branches set FLAG_ACTIVITY_CLEAR_TOP; the branch for non-main activities
                // also logs this instance's hash.
                if (MainActivity.class.getName().equals(postActivityName)) {
                    fwdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                } else {
                    AppLogger.verbose(
                            String.format("SBFidoManager.hashCode: %s", SBFidoManager.this.hashCode()));
                    fwdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                // A successful deregistration-authentication result is not forwarded.
                if (!"SUCCESS".equals(result)
                        || !"jp.norvemex.mb.sso.ACTION_FIDO_DEREGISTER_AUTH_RESULT".equals(action)) {
                    boolean intentProcessed = false;
                    // A successful authentication whose referer is one of the two start activities
                    // is sent as a local broadcast instead, and the forwarded activity launch
                    // below is skipped.
                    if ("jp.norvemex.mb.sso.ACTION_FIDO_AUTH_RESULT".equals(action) &&
                            "SUCCESS".equals(result) &&
                            ("jp.norvemex.mb.dtm.Start002S151Activity".equals(postActivityName) ||
                                    "jp.norvemex.mb.dtm.Start002S246Activity".equals(postActivityName))) {
                        LocalBroadcastManager.getInstance(SBFidoManager.this)
                                .sendBroadcast(new Intent("SBFidoManager.INTENT_ACTION_FIDO_SUCCESS_TO_SEQ151_OR_SEQ246"));
                        intentProcessed = true;
                    }

                    FidoUtil.logIntent(fwdIntent);
                    if (intentProcessed == false) {
                        startActivity(fwdIntent);
                    }
                }

            } else if ("SUCCESS".equals(result)) {

            }

            // Finishes in every case, including when no referer was stored.
            SBFidoManager.this.finish();
        }
    };

    /**
     * Process a FIDO de-registration request
     */
    private BroadcastReceiver fidoDeregReceiver = new BroadcastReceiver() {
        // Receives FIDO_DEREGISTERATION broadcasts, stores the caller's extras in ZoneApplication
        // and starts DeregisterTask.
        @Override
        public void onReceive(Context context, Intent intent) {

            AppLogger.flush();
            AppLogger.info("mFidoDeregReceiver");

            ZoneApplication app = (ZoneApplication) getApplication();
            // KEY becomes the AES key that the result senders decode. STATE is read back through
            // getEmail as the payload's "state" field, and ACTIVITY_NAME is read back through
            // getToken as the result's target class.
            app.setEncKey(intent.getStringExtra("KEY"));
            app.setEmail(intent.getStringExtra("STATE"));
            app.setUserId(intent.getStringExtra("PACKAGE_NAME"));
            app.setToken(intent.getStringExtra("ACTIVITY_NAME"));

            AppLogger.info(String.format("mFidoDeregReceiver: returnActivity:%s",
                    app.getToken()));
            // Only whether a key is present is logged; the key itself is masked as "***".
            AppLogger.verbose(String.format("encKey:%s",
                    app.getEncKey() != null ? "***" : null));

            // The deregistration does network and FIDO SDK work, so it runs in an AsyncTask
            // instead of on this main-thread callback.
            new DeregisterTask().execute();
        }
    };

    /**
     * Receive the result of a FIDO de-registration
     */
    private BroadcastReceiver fidoDeregResultReceiver = new BroadcastReceiver() {
        // Receives ACTION_FIDO_DEREGISTRATION_RESULT and forwards it to the referer activity under
        // the action "SBFidoManager.INTENT_ACTION_FIDO_DEREGIST_RESULT".
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.flush();
            AppLogger.info(String.format("mFidoDeregResultReceiver:%s",
                    intent.getStringExtra("result")));

            ZoneApplication app = (ZoneApplication) getApplication();
            // Reads the referer and clears it at once, so a second deregistration result finds no
            // target and is dropped.
            String postActivityName = app.getReferer();
            app.setReferer(null);

            // Without a stored referer, the result is not forwarded, but the activity still
            // finishes below.
            if (postActivityName != null) {
                Intent fwdIntent = new Intent(intent);
                fwdIntent.setAction("SBFidoManager.INTENT_ACTION_FIDO_DEREGIST_RESULT");
                fwdIntent.setClassName("jp.norvemex.mb.dtm", postActivityName);
                fwdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(fwdIntent);
            }
            SBFidoManager.this.finish();
        }
    };

    /**
     * Get the stored ID provider ID.
     *
     * @return ID of the FIDO authentication provider, or null.
     */
    private String getIdProviderId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // Returns null when no registration has saved an ID, or after DeregisterTask or a failed
        // RegisterTask removed it.
        return sp.getString("id_provider_id", null);
    }

    /**
     * Maps a request action to its result action.
     * "jp.norvemex.mb.sso.FIDO_DEREGISTER_AUTHENTICATION" gives
     * "...FIDO_DEREGISTER_AUTHENTICATION_RESULT"; any other value, null included, gives
     * "...FIDO_AUTHENTICATION_RESULT". Calling equals on the constant keeps a null pageId from
     * throwing.
     */
    private String getResultAction(String intentAction) {
        return "jp.norvemex.mb.sso.FIDO_DEREGISTER_AUTHENTICATION".equals(intentAction) ?
                "jp.norvemex.mb.sso.FIDO_DEREGISTER_AUTHENTICATION_RESULT" :
                "jp.norvemex.mb.sso.FIDO_AUTHENTICATION_RESULT";
    }

    /**
     * Dispatches the given intent according to its action: SSO authentication
     * and deregistration requests, FIDO registration, login URIs, FIDO requests
     * from other apps and FIDO results.
     */
    private void checkIntent(Intent intent) {

        AppLogger.flush();
        ZoneApplication app = (ZoneApplication) getApplication();

        // The blocks below are separate if statements, not else-ifs, but their action strings all
        // differ, so one intent enters at most one block. A null action enters none.
        String action = intent.getAction();
        AppLogger.verbose(String.format("action:%s", action));

        // A request to authenticate through SSO. The caller package, the post-result activity and
        // the return activity are stored first, because the receivers read them back when the
        // result arrives.
        if ("SBFidoManager.CALL_REQUEST_SBFIDO_AUTHENTICATION".equals(action)) {

            returnPackage = intent.getStringExtra(
                    "SBFidoManager.returnPackage");
            app.setBaseUrl(intent.getStringExtra(
                    "SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME"));
            app.setReferer(intent.getStringExtra(
                    "SBFidoManager.returnActivity"));
            selfClassName = SBFidoManager.class.getName();

            String[] promptValues = intent.getStringArrayExtra(
                    "SBFidoManager.prompt");
            AccessToken accessToken = AppUtils.initAuthManager(this);
            try {
                // The scope array always holds exactly one element, the value from
                // AppUtils.getAuthScope.
                accessToken.authenticate(returnPackage,
                        selfClassName,
                        promptValues,
                        new String[]{AppUtils.getAuthScope(
                                getApplicationContext())});

            } catch (SsoException e) {
                // The SSO failure is turned into a local ACTION_TOKEN_RESULT broadcast.
                // tokenResultReceiver handles it the same way as an error coming back from the SSO
                // flow itself.
                AppLogger.log("requestSBFidoAuthentication", "SBM_SSO_Exception", e);
                Intent errorIntent = new Intent("jp.norvemex.mb.sbm_sso.ACTION_TOKEN_RESULT");
                errorIntent.putExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE", e.getMessage());
                errorIntent.putExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION", e.getDetail());
                LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
            }
        }

        // Registration reads no extras from this intent. RegisterTask and sendRegistResult rely on
        // the key, state and target already stored in ZoneApplication by an earlier request.
        if ("SBFidoManager.CALL_REQUEST_SBFIDO_REGISTRATION".equals(action)) {
            RegisterTask registerTask = new RegisterTask();
            registerTask.execute();
        }

        // Same setup as the authentication branch above, but it calls AccessToken.deregister. A
        // failure is reported through the same local ACTION_TOKEN_RESULT broadcast.
        if ("SBFidoManager.CALL_REQUEST_SBFIDO_DEREGISTRATION".equals(action)) {

            AppLogger.info("checkIntent: CALL_REQUEST_SBFIDO_DEREGISTRATION");
            returnPackage = intent.getStringExtra(
                    "SBFidoManager.returnPackage");
            app.setBaseUrl(intent.getStringExtra(
                    "SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME"));
            app.setReferer(intent.getStringExtra(
                    "SBFidoManager.returnActivity"));

            selfClassName = SBFidoManager.class.getName();

            String[] promptValues = intent.getStringArrayExtra(
                    "SBFidoManager.prompt");

            AccessToken accessToken = AppUtils.initAuthManager(this);
            try {
                accessToken.deregister(returnPackage, selfClassName, promptValues,
                        new String[]{AppUtils.getAuthScope(
                                getApplicationContext())});

            } catch (SsoException e) {
                AppLogger.log("requestSBFidoDeregistration", "SBM_SSO_Exception", e);
                Intent errorIntent = new Intent("jp.norvemex.mb.sbm_sso.ACTION_TOKEN_RESULT");
                errorIntent.putExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE", e.getMessage());
                errorIntent.putExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION", e.getDetail());
                LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
            }
        }

        // A VIEW intent is handled in one of three ways: a relaunch from history restarts the main
        // screen, an intent that FidoUtil.handleOtherAppIntent accepts also restarts it, and
        // anything else is treated as a login callback URI.
        if ("android.intent.action.VIEW".equals(action)) {

            AppLogger.flush();

            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                // historyからの起動
                AppLogger.verbose("Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");
                sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                Intent nextIntent = new Intent(getApplicationContext(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, after the
                // FINISH broadcast above has been sent.
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(nextIntent);
                finish();

            } else if (FidoUtil.handleOtherAppIntent(this, intent)) {
                AppUtils.sendGaEvent(this.getApplication(), "起動方法", "MySoftBankWeb起動");
                AppLogger.flush();
                sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                Intent nextIntent = new Intent(getApplicationContext(), MainActivity.class);
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(nextIntent);
                finish();

            } else {
                AppLogger.flush();
                // A VIEW intent without data is ignored; handleLoginUri runs only when a URI is
                // present.
                pendingUri = intent.getData();
                if (pendingUri != null) {
                    handleLoginUri(pendingUri);
                }

            }

        }

        // A FIDO request from a caller. The result will go back to that caller's PACKAGE_NAME and
        // ACTIVITY_NAME.
        if ("jp.norvemex.mb.sso.FIDO_AUTHENTICATION".equals(action) ||
                "jp.norvemex.mb.sso.FIDO_DEREGISTER_AUTHENTICATION".equals(action)) {

            AppLogger.info(String.format("checkIntent: action:%s", action));

            app.setUserId(intent.getStringExtra("PACKAGE_NAME"));

            // The request counts as coming from another app whenever the stored caller package is
            // not "jp.norvemex.mb.dtm"; a missing PACKAGE_NAME counts as another app.
            boolean isFromOtherApp = false;
            if (!"jp.norvemex.mb.dtm".equals(app.getAppUserId())) {
                isFromOtherApp = true;
            }
            AppLogger.verbose(String.format("app.isFromOtherApp:%b, intent fromOtherApp:%b",
                    app.isLoggedIn(), isFromOtherApp));

            // Later checks read this value through isLoggedIn. After this point, that flag means
            // the request came from another app, and it decides whether app state is reset and
            // FINISH is broadcast after a result.
            app.setLoggedIn(isFromOtherApp);

            if (isFromOtherApp) {
                AppLogger.flush();
                FidoUtil.logIntent(intent);

                // A request relaunched from recent history is not run again: the app state is
                // reset and the main screen opens instead.
                boolean isCreated = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
                if (isCreated) {
                    AppLogger.flush();

                    FidoUtil.resetAppState(this);

                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));

                    Intent nextIntent = new Intent(this, MainActivity.class);

                    startActivity(nextIntent);

                    finish();

                } else {
                    // A fresh request from another app is parked in ZoneApplication with
                    // setPendingIntent, and MainActivity is started; this activity does not start
                    // the FIDO flow for it.
                    app.setPendingIntent(intent);

                    startActivity(new Intent(this, MainActivity.class));
                    finish();

                }
            } else if (app.isFromWeb()) {
                // Requests from this app start the FIDO flow right away.
                startFidoFlow(intent);
            } else {

                startFidoFlow(intent);
            }
        }

        if ("SBFidoManager.CALL_OTHER_REQUEST_SBFIDO_AUTHENTICATION".equals(action)) {


            // This request is acted on only while isLoggedIn is true, which checkIntent sets for
            // an earlier request from another app; otherwise it is ignored.
            if (app.isLoggedIn()) {
                AppLogger.flush();
                app.setBaseUrl(intent.getStringExtra(
                        "SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME"));
                app.setReferer(intent.getStringExtra(
                        "SBFidoManager.returnActivity"));

                startFidoFlow(intent);

            }
        }

        // Results coming back from the SSO flow. AccessToken.handleResponse receives the
        // RESULT_JSON extra and the action, with false as its third argument.
        if ("jp.norvemex.mb.sso.FIDO_AUTHENTICATION_RESULT".equals(action) ||
                "jp.norvemex.mb.sso.FIDO_DEREGISTER_AUTHENTICATION_RESULT".equals(action) ||
                "jp.norvemex.mb.sso.FIDO_DEREGISTERATION_RESULT".equals(action)) {

            AppLogger.info(String.format("checkIntent: action:%s", action));
            String resultJson = intent.getStringExtra("RESULT_JSON");
            AccessToken accessToken = AppUtils.initAuthManager(this);

            try {
                accessToken.handleResponse(resultJson, action, false);

            } catch (SsoException e) {
                AppLogger.log("checkIntent", "sso.parseSBFidoAuthenticationResponse:", e);

                // The SSO exception message becomes the errorCode field and its detail becomes
                // errorDescription in the encrypted failure sent to the caller.
                sendFailureResult("FIDO_APP_OTHER_ERROR", e.getMessage(),
                        e.getDetail(), getResultAction(app.getPageId()), null);

                // Only for requests from another app are the app state reset, the FINISH broadcast
                // sent and this activity finished; in-app it stays open.
                if (app.isLoggedIn()) {
                    FidoUtil.resetAppState(this);
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                    finish();
                }
            }
        }
    }

    /**
     * Processes the given login URI.
     */
    private void handleLoginUri(Uri uri) {
        AppLogger.flush();
        if (uri != null) {
            AccessToken sso = AppUtils.initAuthManager(this);

            try {
                AppLogger.debug("uri: " + uri.toString());
                // The dialog cannot be cancelled. It is dismissed in the catch block below or by
                // tokenResultReceiver when the SSO result arrives.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.request_login_progress));
                progressDialog.setCancelable(false);
                progressDialog.show();
                sso.login(uri, "sbm-mysbplus://");

            } catch (SsoException e) {
                progressDialog.dismiss();

                SharedPreferences.Editor prefEditor =
                        PreferenceManager.getDefaultSharedPreferences(this).edit();

                String errorCode = e.getMessage();
                String detail = e.getDetail();
                // The last SSO error status is saved in the default preferences; the description
                // is written only when it is non-null.
                prefEditor.putString("sbid_auth_last_error_status",
                        errorCode);

                if (detail != null) {
                    prefEditor.putString(
                            "sbid_auth_last_error_description",
                            detail);
                }

                AppLogger.error("SSO error: " + SsoException.getErrorMessage(
                        errorCode, detail));

                // Sends the charge-info-updated broadcast with true on every SSO login error,
                // before deciding between the prepaid and the error path.
                notifyChargeInfoUpdated(true);

                // The combination of error "sbid_invalid_user" and detail "2303" is handled as a
                // prepaid contract. The flag is saved and PrepaidViewActivity opens, and no error
                // broadcast is sent.
                if (errorCode.equals("sbid_invalid_user") && "2303".equals(detail)) {
                    AppLogger.debug("it prepaid user set with sbfidomanager");
                    prefEditor.putBoolean("my_softbank_prepaid_contract", true);

                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                    final Intent prepaidIntent = new Intent(getApplicationContext(), PrepaidViewActivity.class);
                    startActivity(prepaidIntent);
                    finish();

                } else {

                    // Any other login error goes to tokenResultReceiver as a local
                    // ACTION_TOKEN_RESULT broadcast carrying the code and description.
                    Intent intent = new Intent("jp.norvemex.mb.sbm_sso.ACTION_TOKEN_RESULT");
                    intent.putExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE", errorCode);
                    intent.putExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION", detail);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                }

                // apply is called after both branches, so the error fields and the prepaid flag
                // are committed together, asynchronously.
                prefEditor.apply();
            }
        }
    }

    /**
     * This class is used to de-register the user from the SoftBank FIDO SDK.
     */
    private class DeregisterTask extends AsyncTask<Void, Void, Void> {

        private Activity activity;
        private Handler handler;

        /**
         * onPreExecute runs on the main thread, so the Handler created here is bound to the main
         * looper. Every result runnable posted from doInBackground therefore starts activities and
         * finishes this one on the UI thread.
         */
        @Override
        protected void onPreExecute() {
            activity = SBFidoManager.this;
            handler = new Handler();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final ZoneApplication app = (ZoneApplication) getApplication();

            int statusCode;
            String errorDetail = null;

            AccessToken accessToken = AppUtils.initAuthManager(activity);
            // Check if we have a refresh token yet
            if (AppUtils.hasRefreshToken(activity) == false) {
                try {
                    AppLogger.debug("[712]refreshToken");
                    accessToken.refreshToken();
                } catch (SsoException e) {
                    final String value1 = e.getMessage();
                    final String value2 = e.getDetail();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendFailureResult("FIDO_APP_OTHER_ERROR",
                                    value1, value2, getResultAction(app.getPageId()), null);
                        }
                    });

                    return null;
                }
            }

            String operation = null;
            String inUrlTrigger = null;
            String inAccessToken = null;
            String outHttpStatusCode = null;
            String outResponseHeaders = null;
            String outError = null;

            String triggerUrl = null;
            HttpURLConnection connection = null;

            try {
                // Get the trigger URL
                JSONObject json = null;
                // The deregistration endpoint comes from the "debug_fido_deregistration_url"
                // preference when set, and otherwise from the string resource. The call carries
                // the current access token as a bearer header.
                connection = (HttpURLConnection) new URL(AppUtils.getPrefString(
                        activity, "debug_fido_deregistration_url",
                        getString(R.string.sb_fido_deregistration_function_url))).openConnection();
                connection.setRequestProperty("Authorization", "Bearer " +
                        accessToken.getToken());
                json = AppUtils.readJsonResponse(connection);
                if (json != null) {
                    // getString throws JSONException when the key is missing. That lands in the
                    // catch block below and leaves triggerUrl null.
                    triggerUrl = json.getString(
                            "initiate_deregistration_request_url");
                }

            } catch (IOException | JSONException e) {
                // For an HttpStatusException the detail becomes "HTTP " plus its code, for example
                // "HTTP 500"; any other exception uses its toString.
                errorDetail = (e instanceof HttpStatusException) ?
                        ("HTTP " + String.valueOf(
                                ((HttpStatusException) e).getStatusCode())) :
                        e.toString();
                e.printStackTrace();

            } finally {
                // The connection is closed in finally, so it is released on success and on both
                // exception types.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Without a trigger URL, the caller gets FIDO_APP_ERROR with errorCode "EXCEPTION".
            // The description is the captured error detail, which stays null when the response had
            // no JSON.
            if (triggerUrl == null) {
                final String value = errorDetail;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendFailureResult("FIDO_APP_ERROR", "EXCEPTION", value,
                                getResultAction(app.getPageId()), null);
                    }
                });

            } else {

                // Collects the SDK inputs and outputs as text lines and is sent as
                // "fido_sdk_debug_info". It is final because the posted runnables read it. The
                // access token is recorded only as "***".
                final StringBuilder logInfo = new StringBuilder();
                operation = "deregistration";
                logInfo.append("operation: " + operation + "\n");
                inUrlTrigger = triggerUrl;
                logInfo.append(String.format("[in]url_trigger: %s\n", inUrlTrigger));
                inAccessToken = accessToken.getToken();
                logInfo.append(String.format("[in]access_token: %s\n", inAccessToken != null ? "***" : null));
                logInfo.append("[in]is_send_ext_info: true\n");

                String idProviderId = getIdProviderId();

                AppUtils.sendGaEvent(SBFidoManager.this.getApplication(),"生体認証","指紋解除");

                getSharedPreferences("debug_pref", Context.MODE_PRIVATE);

                // The SDK call blocks on this background thread. Going by how its elements are
                // read below: index 0 is the HTTP status, 1 the headers, 2 the body and 3 the SDK
                // error code.
                Object[] valueList = FIDOAPSBSDK.deregistration(
                        activity,
                        idProviderId,
                        triggerUrl,
                        accessToken.getToken());

                // An array of any other length skips all result handling, so no result is posted
                // from this task.
                if(valueList.length == 4) {

                    final int http_status_code = (int)valueList[0];
                    final int error = (int)valueList[3];
                    // Code 6 is the value the registration and authentication tasks map to
                    // OPERATION_CANCELED; here it only triggers the cancel analytics event.
                    if (error == 6) {
                        AppUtils.sendGaEvent(SBFidoManager.this.getApplication(),
                                "生体認証","指紋解除キャンセル");
                    }

                    outHttpStatusCode = String.valueOf(http_status_code);
                    logInfo.append(
                            String.format("[out]http_status_code: %s\n", outHttpStatusCode));

                    if (valueList[1] != null) {
                        outResponseHeaders =
                                AppUtils.formatHeaders(valueList[1]);
                        logInfo.append(String.format("[out]response_headers: %s\n",
                                outResponseHeaders));
                    }

                    logInfo.append(String.format("[out]response_body: %s\n", valueList[2]));

                    statusCode = error;
                    outError = ErrorCode.getName(statusCode);
                    logInfo.append(String.format("[out]error: %s", outError));

                    AppLogger.debug(String.format(
                            "HTTP status code: %d, FIDO SDK status code: %s",
                                http_status_code, ErrorCode.getName(error)));

                    // On status 0, removing id_provider_id makes the next startFidoFlow take the
                    // login-consent path instead of starting AuthenticateTask.
                    if (error == 0) {
                        // Clear the ID provider ID from shared prefs to indicate it has
                        // been deregistered
                        SharedPreferences sharedPrefs =
                                PreferenceManager.getDefaultSharedPreferences(
                                        SBFidoManager.this.getApplicationContext());
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.remove("id_provider_id");
                        editor.apply();

                        // sendAuthResult starts the caller's activity and finishes this one, so it
                        // is posted to the main-thread Handler instead of being called from the
                        // worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendAuthResult("SUCCESS", null, null, null,
                                        null, null,
                                        "jp.norvemex.mb.sso.FIDO_DEREGISTERATION_RESULT",
                                        logInfo.toString());
                            }
                        });

                    } else {
                        // The failure carries FIDO_APP_FIDO_ERROR as error and the ErrorCode name
                        // of the SDK status as errorCode, and uses the deregistration result
                        // action.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendAuthResult(
                                        "FAILURE",
                                        null, null,
                                        "FIDO_APP_FIDO_ERROR",
                                        ErrorCode.getName(error),
                                        null,
                                        "jp.norvemex.mb.sso.FIDO_DEREGISTERATION_RESULT",
                                        logInfo.toString());
                            }
                        });
                    }
                }
            }

            return null;
        }
    }

    /**
     * This class is used to register the user with the app and the SoftBank
     * FIDO SDK.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        private Activity activity;
        private Handler handler;
        /**
         * Holds the SDK log text for the failure runnables; it is set once the SDK array has been
         * read.
         */
        private String registrationResult;

        @Override
        protected void onPreExecute() {
            activity = SBFidoManager.this;
            handler = new Handler();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            int statusCode = 0;
            String errorDescription = null;

            boolean loginFlag = false;
            final ZoneApplication app = (ZoneApplication) getApplication();

            // Records at the start of the task whether the request came from another app.
            loginFlag = app.isLoggedIn();

            AccessToken accessToken = AppUtils.initAuthManager(activity);
            // Check if we have a refresh token yet
            if (!AppUtils.hasRefreshToken(activity)) {
                try {
                    AppLogger.debug("[712]refreshToken");
                    accessToken.refreshToken();

                } catch (SsoException e) {
                    final String value1 = e.getMessage();
                    final String value2 = e.getDetail();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendFailureResult("FIDO_APP_ERROR", value1,
                                    value2, getResultAction(app.getPageId()), null);
                        }
                    });
                    // Returning false makes onPostExecute skip the SUCCESS result; the failure was
                    // already posted above.
                    return false;
                }
            }

            String operation = null;
            String inUrlTrigger = null;
            String inUrlResponse = null;
            String inAccessToken = null;
            String outHttpStatusCode = null;
            String outResponseHeaders = null;
            String outError = null;
            String outRegIdpId = null;

            String triggerUrl = null;
            String responseUrl = null;
            HttpURLConnection connection = null;

            try {
                // Sends the data-usage-updated broadcast with true before the registration
                // endpoint is contacted.
                final Intent intent =
                        new Intent("jp.norvemex.mb.dtm.DATA_USAGE_UPDATED");
                intent.putExtra("jp.norvemex.mb.dtm.EXTRA_DATA_USAGE_RESULT", true);
                SBFidoManager.this.sendBroadcast(intent);

                connection = (HttpURLConnection) new URL(AppUtils.getPrefString(
                        activity, "debug_fido_registration_url",
                        getString(R.string.sb_fido_registration_function_url))).openConnection();
                connection.setRequestProperty("Authorization", "Bearer " +
                        accessToken.getToken());
                JSONObject json = AppUtils.readJsonResponse(connection);
                if (json != null) {
                    // optString with a null fallback returns null for missing keys instead of
                    // throwing, so a partial response falls through to the failure branch below.
                    triggerUrl = json.optString(
                            "initiate_registration_request_url", null);
                    responseUrl = json.optString(
                            "registration_response_url", null);
                    if (json.has("error") == true) {
                        json.getString("error");
                    }
                    if (json.has("error_description") == true) {
                        // error_description becomes the failure description when the URLs are
                        // missing. An exception caught below overwrites it with the exception
                        // detail.
                        errorDescription = json.getString("error_description");
                    }
                }

            } catch (IOException | JSONException e) {
                errorDescription = (e instanceof HttpStatusException) ?
                        ("HTTP " + String.valueOf(
                                ((HttpStatusException) e).getStatusCode())) :
                        e.toString();
                e.printStackTrace();

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Both the trigger URL and the response URL are required; if either is missing, a
            // FIDO_APP_ERROR / EXCEPTION result is posted.
            if (triggerUrl != null && responseUrl != null) {
                // do registration
                StringBuilder logInfo = new StringBuilder();
                operation = "registration";

                logInfo.append("operation: " + operation + "\n");

                inUrlTrigger = triggerUrl;
                logInfo.append(String.format("[in]url_trigger: %s\n",
                        inUrlTrigger));

                inUrlResponse = responseUrl;
                logInfo.append(String.format("[in]url_response: %s\n",
                        inUrlResponse));

                inAccessToken = accessToken.getToken();
                logInfo.append(String.format("[in]access_token: %s\n",
                        inAccessToken != null ? "***" : null));

                logInfo.append("[in]is_send_ext_info: true\n");

                AppUtils.sendGaEvent(SBFidoManager.this.getApplication(), "生体認証", "指紋登録");

                getSharedPreferences("debug_pref", Context.MODE_PRIVATE);

                Object[] valueList;
                valueList = FIDOAPSBSDK.registration(
                        activity,
                        triggerUrl,
                        responseUrl,
                        accessToken.getToken(),
                        true);

                // A registration result has five elements. Index 4 is the ID provider ID saved
                // below; the other indices are the same as in deregistration.
                if(valueList.length == 5) {

                    final int http_status_code = (int) valueList[0];
                    final int error = (int) valueList[3];
                    if (error == 6) {
                        AppUtils.sendGaEvent(
                                SBFidoManager.this.getApplication(),
                                "生体認証", "指紋登録キャンセル");
                    }
                    final String id_provider_id = (String)valueList[4];

                    outHttpStatusCode = String.valueOf(http_status_code);
                    logInfo.append(
                            String.format("[out]http_status_code: %s\n",
                                    outHttpStatusCode));

                    if (valueList[1] != null) {
                        outResponseHeaders =
                                AppUtils.formatHeaders(valueList[1]);
                        logInfo.append(String.format("[out]response_headers: %s\n",
                                outResponseHeaders));
                    }

                    logInfo.append(
                            String.format("[out]response_body: %s\n",
                                    valueList[2]));

                    statusCode = error;
                    outError = ErrorCode.getName(statusCode);
                    logInfo.append(
                            String.format("[out]error: %s\n", outError));

                    outRegIdpId = id_provider_id;
                    logInfo.append(
                            String.format("[out]reg_idp_id: %s", outRegIdpId));

                    AppLogger.debug(String.format(
                            "HTTP status code: %d, FIDO SDK status code: %s, IdP ID: %s",
                                http_status_code, ErrorCode.getName(error),
                                outRegIdpId));

                    // Save the IdP ID returned by the registration; it is used for authentication.
                    if (outRegIdpId != null) {
                        SharedPreferences sharedPrefs =
                                PreferenceManager.getDefaultSharedPreferences(
                                        SBFidoManager.this.getApplicationContext());
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("id_provider_id", outRegIdpId);
                        editor.apply();
                    }

                    registrationResult = logInfo.toString();

                    // On any nonzero status, the ID saved just above is removed again, so a failed
                    // registration leaves no id_provider_id. Both edits go through the same
                    // preferences, and apply keeps them in order.
                    if (error != 0) {
                        // Registration failed; forget the stored ID provider ID.
                        final SharedPreferences sharedPrefs =
                                PreferenceManager.getDefaultSharedPreferences(
                                        SBFidoManager.this.getApplicationContext());
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.remove("id_provider_id");
                        editor.apply();

                        String tmpError = ErrorCode.getName(error);
                        // Example: status 6 gives error "OPERATION_CANCELED"; any other nonzero
                        // status gives "FIDO_APP_FIDO_ERROR". The ErrorCode name of the status is
                        // sent as errorCode.
                        final String detail =
                                (error == 6) ?
                                        "OPERATION_CANCELED" :
                                        "FIDO_APP_FIDO_ERROR";

                        final String message1 = tmpError;
                        if (loginFlag == true) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendRegistResult("FAILURE", null, detail,
                                            message1, null, registrationResult);
                                }
                            });

                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendRegistResult("FAILURE", null, detail,
                                            message1, null, registrationResult);
                                }
                            });
                        }
                        return false;
                    }

                    // Sets the page-001 visibility flag only when FidoUtil.isOnCreated reports
                    // true, then reports success to onPostExecute.
                    if (FidoUtil.isOnCreated(getApplicationContext())) {

                        FidoUtil.setPage001Visible(getApplicationContext(), true);
                    }

                    return true;
                }

            } else {
                final String message1 = errorDescription;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendRegistResult("FAILURE", null,
                                "FIDO_APP_ERROR", "EXCEPTION", message1,
                                null);
                    }
                });

                return false;
            }
            // Reached only when the SDK array does not have five elements; no result is posted in
            // that case.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground, and passes the task's Boolean result
            // to onRegistered.
            onRegistered(result);
        }

        protected void onRegistered(Boolean result) {
            ZoneApplication app = (ZoneApplication) getApplication();
            app.isLoggedIn();

            // Only success is sent from here; every failure path already posted its own FAILURE
            // result before returning false.
            if (result) {
                sendRegistResult("SUCCESS", null, null, null, null,
                        null);
            }
        }
    }

    /**
     * This class implements the authentication with the app and the SoftBank
     * FIDO SDK.
     */
    private class AuthenticateTask extends AsyncTask<String, Void, Void> {

        private Activity activity;
        private Handler handler;

        /**
         * Sets the cached flag before the task starts. startFidoFlow does nothing while the flag
         * is set, so a request arriving now cannot overwrite the stored caller key, state or
         * target; onAuthenticated clears the flag.
         */
        @Override
        protected void onPreExecute() {
            ((ZoneApplication) getApplication()).setCachedFlag(true);
            activity = SBFidoManager.this;
            handler = new Handler();
        }

        @Override
        protected Void doInBackground(String... idProviderId) {

            AppLogger.flush();
            final ZoneApplication app = (ZoneApplication) getApplication();

            String nonceUrl = null;
            String responseUrl = null;
            String sessionToken = null;
            String errorDetail = null;

            String operation = null;
            String inIdpId = null;
            String inUrlTrigger = null;
            String inUrlResponse = null;
            String outHttpStatusCode = null;
            String outResponseHeaders = null;
            String outResponseBody = null;
            String outError = null;
            String outTempToken = null;

            HttpURLConnection connection = null;

            try {
                String url = AppUtils.getPrefString(
                        SBFidoManager.this.getApplicationContext(),
                        "debug_fido_authentication_url",
                        getString(R.string.sb_fido_authentication_url)) + "?" + app.getReturnUrl();
                connection = (HttpURLConnection) new URL(url).openConnection();

                JSONObject json = AppUtils.readJsonResponse(connection);
                if (json != null) {
                    nonceUrl = json.optString(
                            "initiate_authentication_request_url", null);
                    responseUrl = json.optString(
                            "authentication_response_url", null);
                    sessionToken = json.optString(
                            "session_token", null);
                    json.optString("error", null);
                    // The server's error_description becomes the detail for the failure sent when
                    // a required field is missing.
                    errorDetail = json.optString("error_description", null);
                }

            } catch (IOException | JSONException e) {
                errorDetail = (e instanceof HttpStatusException) ?
                        ("HTTP " + String.valueOf(
                                ((HttpStatusException) e).getStatusCode())) :
                        e.toString();
                e.printStackTrace();

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // The nonce URL, response URL and session token are all required; otherwise
            // FIDO_APP_ERROR / EXCEPTION is sent with the collected detail.
            if (nonceUrl != null && responseUrl != null && sessionToken != null) {

                final StringBuilder logInfo = new StringBuilder();
                operation = "authentication";
                logInfo.append("operation: " + operation + "\n");

                // The single argument is the id_provider_id that startFidoFlow read from
                // preferences.
                inIdpId = idProviderId[0];
                logInfo.append(String.format("[in]idp_id: %s\n", inIdpId));

                inUrlTrigger = nonceUrl;
                logInfo.append(String.format("[in]url_trigger: %s\n", inUrlTrigger));

                inUrlResponse = responseUrl;
                logInfo.append(String.format("[in]url_response: %s\n", inUrlResponse));

                logInfo.append("[in]is_send_ext_info: true\n");

                AppUtils.sendGaEvent(SBFidoManager.this.getApplication(), "生体認証", "指紋認証");

                getSharedPreferences("debug_pref", Context.MODE_PRIVATE);

                Object[] results;

                results = FIDOAPSBSDK.authentication(
                        activity,
                        idProviderId[0], nonceUrl, responseUrl, true);

                AppLogger.debug("result count "+results.length);

                // Five elements are expected, with index 4 holding the temporary token returned to
                // the caller. Any other length posts no result, and the task just clears the
                // cached flag when it ends.
                if(results.length == 5) {
                    final int http_status_code = (int) results[0];
                    int error = (int) results[3];

                    if (error == 6) {
                        AppUtils.sendGaEvent(SBFidoManager.this.getApplication(),
                                "生体認証", "指紋認証キャンセル");
                    }

                    final String temp_token = (String) results[4];

                    outHttpStatusCode = String.valueOf(http_status_code);
                    logInfo.append(
                            String.format("[out]http_status_code: %s\n", outHttpStatusCode));

                    if (results[1] != null) {
                        outResponseHeaders =
                                AppUtils.formatHeaders(results[1]);
                        logInfo.append(
                                String.format("[out]response_headers: %s\n", outResponseHeaders));
                    }

                    // Any exception while reading the body or parsing it is caught and ignored, so
                    // the SDK status read above still decides the outcome.
                    try {
                        outResponseBody = (String) results[2];
                        logInfo.append(
                                String.format("[out]response_body: %s\n", outResponseBody));

                        outError = ErrorCode.getName(error);
                        logInfo.append(String.format("[out]error: %s\n", outError));

                        outTempToken = temp_token;
                        logInfo.append(String.format("[out]temporary_token: %s\n", outTempToken));

                        AppLogger.debug(String.format(
                                "HTTP status code: %d, FIDO SDK status code: %s, temp token: %s",
                                http_status_code, ErrorCode.getName(error),
                                temp_token != null ? "***" : null));

                        // For status -1, the body is parsed as JSON. An "error" of "failed_auth"
                        // clears the stored ID provider ID for requests from another app; for
                        // in-app requests it changes the status to 307 instead.
                        if (error == -1) {
                            JSONObject json = new JSONObject(outResponseBody);
                            String authenticationErrorStatus =
                                    (String) json.get("error");

                            if (authenticationErrorStatus != null &&
                                    authenticationErrorStatus.equals("failed_auth")) {
                                if (app.isLoggedIn()) {
                                    FidoUtil.clearIdProviderId(SBFidoManager.this);

                                } else {
                                    error = 307;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    if (error == 0) {
                        // The session token is copied into a final local so the posted runnable
                        // can include it next to the temporary token.
                        final String session_token = sessionToken;
                        if (app.isLoggedIn()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendAuthResult("SUCCESS",
                                            temp_token, session_token, null, null,
                                            null, getResultAction(app.getPageId()),
                                            logInfo.toString());
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendAuthResult("SUCCESS",
                                            temp_token, session_token, null, null, null,
                                            getResultAction(app.getPageId()),
                                            logInfo.toString());
                                }
                            });
                        }

                    } else {
                        // Same mapping as registration: status 6 gives "OPERATION_CANCELED",
                        // anything else gives "FIDO_APP_FIDO_ERROR", with the ErrorCode name sent
                        // as errorCode.
                        String tmpErrorCode = ErrorCode.getName(error);
                        final String detail =
                                (error == 6) ?
                                        "OPERATION_CANCELED" :
                                        "FIDO_APP_FIDO_ERROR";
                        final String message1 = tmpErrorCode;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendFailureResult(detail, message1, null,
                                        getResultAction(app.getPageId()),
                                        logInfo.toString());
                            }

                        });
                    }
                }

            } else {
                // The detail is the server's error_description or the exception text, and stays
                // null when neither was available.
                final String message1 = errorDetail;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendFailureResult("FIDO_APP_ERROR", "EXCEPTION",
                                message1,
                                getResultAction(app.getPageId()),
                                null);
                    }

                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, whatever the outcome, so the cached
            // flag set in onPreExecute is cleared.
            onAuthenticated(result);
        }

        protected void onAuthenticated(Void result) {
            ((ZoneApplication) getApplication()).setCachedFlag(false);
        }
    }

    /**
     * Broadcasts that the charge info was updated.
     *
     * @param status result flag put into the broadcast
     */
    protected void notifyChargeInfoUpdated(boolean status) {

        // Sent through Context.sendBroadcast, not through the local manager.
        Intent intent = new Intent("jp.norvemex.mb.dtm.CHARGE_INFO_UPDATED");
        intent.putExtra("jp.norvemex.mb.dtm.EXTRA_CHARGE_INFO_RESULT", status);

        SBFidoManager.this.sendBroadcast(intent);
    }

    /**
     * Sends a FAILURE authentication result with no temporary or session token. The isLoggedIn
     * branches pass the same arguments to sendAuthResult.
     */
    private void sendFailureResult(String errorStatus,
                                   String statusCode,
                                   String description,
                                   String action,
                                   String fidoData) {
        ZoneApplication app = (ZoneApplication) getApplication();

        if (app.isLoggedIn()) {

            sendAuthResult("FAILURE", null, null,
                    errorStatus, statusCode, description, action,
                    fidoData);

        } else {


            sendAuthResult("FAILURE", null, null,
                    errorStatus, statusCode, description, action,
                    fidoData);

        }
    }

    /**
     * Encrypts and sends a registration result to the stored caller, resets state for requests
     * from another app, and finishes this activity.
     */
    private void sendRegistResult(String result,
                                  String sessionToken,
                                  String errorStatus,
                                  String statusCode,
                                  String description,
                                  String fidoSdkDebugInfo) {

        AppLogger.flush();

        AppLogger.verbose(String.format(
                "result:%s, errorStatus:%s, statusCode:%s, description:%s",
                result, errorStatus, statusCode, description));

        ZoneApplication app = (ZoneApplication) getApplication();

        // Without a stored key, nothing is sent and this activity is not finished here.
        if (app.getEncKey() == null) {
            AppLogger.warn("EncKey is null");
        } else {

            // Example plaintext: {"result":"FAILURE","state":"<STATE
            // extra>","error":"OPERATION_CANCELED","errorCode":"<name>"}. Null arguments leave
            // their keys out.
            JSONObject wrapperJson = new JSONObject();
            JSONObject authJson = new JSONObject();
            try {
                authJson.put("result", result);
                authJson.put("state", app.getEmail());
                if (sessionToken != null) {
                    authJson.put("session_token", sessionToken);
                }
                if (errorStatus != null) {
                    authJson.put("error", errorStatus);
                }
                if (statusCode != null) {
                    authJson.put("errorCode", statusCode);
                }
                if (description != null) {
                    authJson.put("errorDescription", description);
                }


                AppLogger.debug("before encryption JSON keys: " + authJson.names());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // The key is the Base64-decoded KEY extra. AES accepts 16, 24 or 32 byte keys; any
            // other size throws at init, the exception is caught, and the wrapper is sent as "{}".
            byte [] buf = Base64.decode(app.getEncKey(), Base64.NO_WRAP);
            SecretKeySpec keySpec = new SecretKeySpec(buf, 0, buf.length, "AES");
            try {
                // Initialising CBC for encryption without an IV makes the cipher generate a random
                // IV. It is read back and sent in Base64 next to the ciphertext so the receiver
                // can decrypt.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                byte[] ivByte = cipher.getIV();
                byte[] cipherTextByte = cipher.doFinal(authJson.toString().getBytes());

                wrapperJson.put("iv", Base64.encodeToString(ivByte, Base64.NO_WRAP));
                wrapperJson.put("cipher_text", Base64.encodeToString(cipherTextByte, Base64.NO_WRAP));
            } catch (Exception e) {
                e.printStackTrace();
            }

            //send intent
            Intent intent = new Intent();
            // Registration results use the authentication result action as well.
            intent.setAction("jp.norvemex.mb.sso.FIDO_AUTHENTICATION_RESULT");

            // A relative class name is qualified with the package. For example, package "a.b" with
            // class "ui.R" gives "a.b.ui.R", while "a.b.ui.R" stays as it is. Without a class
            // name, the intent is limited to the package only.
            String pName = app.getAppUserId();
            String cName = app.getToken();
            if (cName != null && cName.startsWith(pName) == false) {
                cName = pName + "." + cName;
            }
            if (cName != null) {
                intent.setClassName(pName, cName);
            } else {
                intent.setPackage(pName);
            }

            intent.putExtra("RESULT_JSON", wrapperJson.toString());
            intent.putExtra("fido_sdk_debug_info", fidoSdkDebugInfo);

            AppLogger.debug(String.format("sendRegistResult: action:%s, returnActivity:%s",
                    intent.getAction(), cName));
            AppLogger.debug("RESULT_JSON: " + wrapperJson.toString());

            try {
                // NEW_TASK together with CLEAR_TOP brings the caller's activity to the front,
                // closing any activities above it in its task.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                FidoUtil.logIntent(intent);
                startActivity(intent);

            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                AppLogger.debug("exception:"+e.toString());
            }

            // clear value for end point app
            if (app.isLoggedIn()) {
                FidoUtil.resetAppState(SBFidoManager.this);
                sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
            }

            // The stored request arguments are cleared after every registration result, before the
            // activity finishes.
            app.clearArguments();

            finish();
        }
    }

    /**
     * Encrypts and sends an authentication or deregistration result under the given action, then
     * cleans up and finishes. It follows the same steps as sendRegistResult.
     */
    private void sendAuthResult(String result, String tempToken, String sessionToken,
                                String errorStatus, String statusCode, String description,
                                String action, String fidoSdkDebugInfo) {

        AppLogger.flush();

        AppLogger.verbose(String.format("action: %s",action));

        ZoneApplication app = (ZoneApplication) getApplication();

        if (app.getEncKey() == null) {
            AppLogger.warn("app.getEncKey() is null");
        } else {

            // For requests from another app, statuses "NOT_ENROLLED_CLIENT", "NOT_ENROLLED_SERVER"
            // and "SERVER_ERROR_307" remove the saved ID provider ID, so the next request goes
            // through login consent.
            if (app.isLoggedIn() &&
                    ("NOT_ENROLLED_CLIENT".equals(statusCode) ||
                            "NOT_ENROLLED_SERVER".equals(statusCode) ||
                            "SERVER_ERROR_307".equals(statusCode))) {
                FidoUtil.clearIdProviderId(SBFidoManager.this);
            }

            JSONObject wrapperJson = new JSONObject();
            JSONObject authJson = new JSONObject();
            try {
                authJson.put("result", result);
                authJson.put("state", app.getEmail());

                // A successful authentication carries both the SDK's temporary token and the
                // server's session token. Failures set only the error fields.
                if (tempToken != null) {
                    authJson.put("temporary_token", tempToken);
                }

                if (sessionToken != null) {
                    authJson.put("session_token", sessionToken);
                }

                if (errorStatus != null) {
                    authJson.put("error", errorStatus);
                }

                if (statusCode != null) {
                    authJson.put("errorCode", statusCode);
                }

                if (description != null) {
                    authJson.put("errorDescription", description);
                }

                AppLogger.debug("before encryption JSON keys: " + authJson.names());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            byte[] buf = Base64.decode(app.getEncKey(), Base64.NO_WRAP);
            SecretKeySpec keySpec = new SecretKeySpec(buf, 0, buf.length, "AES");
            try {

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                byte[] ivByte = cipher.getIV();
                byte[] cipherTextByte = cipher.doFinal(
                        authJson.toString().getBytes());

                wrapperJson.put("iv", Base64.encodeToString(ivByte, Base64.NO_WRAP));
                wrapperJson.put("cipher_text", Base64.encodeToString(cipherTextByte, Base64.NO_WRAP));

            } catch (Exception e) {
                e.printStackTrace();
            }

            //send intent
            Intent intent = new Intent();
            intent.setAction(action);

            String pName = app.getAppUserId();
            String cName = app.getToken();
            if (cName != null && cName.startsWith(pName) == false) {
                cName = pName + "." + cName;
            }

            if (cName != null) {
                intent.setClassName(pName, cName);
            } else {
                intent.setPackage(pName);
            }

            intent.putExtra("RESULT_JSON", wrapperJson.toString());
            intent.putExtra("fido_sdk_debug_info", fidoSdkDebugInfo);

            AppLogger.debug(String.format("sendAuthResult: action:%s, returnActivity:%s",
                    action, cName));
            AppLogger.debug("RESULT_JSON: " + wrapperJson.toString());

            try {
                // Only CLEAR_TOP is set here, and an ActivityNotFoundException is logged without
                // stopping the cleanup below.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }

            // clear value for end point app
            if ("jp.norvemex.mb.sso.FIDO_DEREGISTER_AUTHENTICATION_RESULT".equals(action) == false) {
                app.clearArguments();
            }

            if (app.isLoggedIn()) {
                // 別アプリ経由のFIDO処理時
                FidoUtil.resetAppState(SBFidoManager.this);
                sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
            }
            finish();
        }
    }

    /**
     * Start the FIDO login process.
     *
     * @param intent Intent of the previous request where required data is contained.
     */
    private void startFidoFlow(Intent intent) {

        AppLogger.flush();


        ZoneApplication app = (ZoneApplication) getApplication();
        // The whole flow is skipped while AuthenticateTask holds the cached flag, so a request
        // arriving during authentication neither changes the stored caller data nor gets a result.
        if (app.getCachedFlag() == false) {
            app.setUserId(intent.getStringExtra("PACKAGE_NAME"));
            app.setToken(intent.getStringExtra("ACTIVITY_NAME"));
            app.setEmail(intent.getStringExtra("STATE"));
            app.setEncKey(intent.getStringExtra("KEY"));
            app.setReturnUrl(intent.getStringExtra("AUTHORIZATION_REQUEST_PARAM"));
            // The request action is saved as pageId, which getResultAction later uses to choose
            // the result action.
            app.setPageId(intent.getAction());


            if (!"jp.norvemex.mb.dtm".equals(app.getAppUserId())) {
            }

            AccessToken accessToken = AppUtils.initAuthManager(this);
            AppLogger.debug("action: " + app.getPageId());
            AppLogger.debug("PACKAGE_NAME: " + app.getAppUserId());
            AppLogger.debug("ACTIVITY_NAME: " + app.getToken());
            AppLogger.debug("STATE: " + app.getEmail());
            AppLogger.debug("KEY: " + (app.getEncKey() != null ? "***" : null));
            AppLogger.debug("AUTHORIZATION_REQUEST_PARAM: " + app.getReturnUrl());

            // State values are tracked per caller package, for example
            // "state_store.com.example.app".
            String prefKey = "state_store." + app.getAppUserId();

            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // A set returned by getStringSet must not be modified, so new values are added to a
            // fresh HashSet, seeded with the new state and the existing entries.
            Set<String> set = prefs.getStringSet(
                    prefKey, new HashSet<>());

            // A repeated state value is refused only while the app is busy: the state is reset and
            // the main screen shown. Otherwise the request continues and the app is marked busy.
            if (set.contains(app.getEmail())) {
                AppLogger.error(String.format("duplicated stateString: %s", app.getEmail()));

                if (app.isBusy()) {
                    FidoUtil.resetAppState(SBFidoManager.this);
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                }
                app.markBusy();

            } else {
                AppLogger.flush();
                app.markBusy();
                Set<String> newSet = new HashSet<>();
                newSet.add(app.getEmail());
                for (String cachedState : set) {
                    newSet.add(cachedState);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet(prefKey, newSet);
                editor.apply();
            }

            // Fingerprint use requires the permission to be granted, the service to exist and at
            // least one fingerprint to be enrolled. checkSelfPermission on the activity needs API
            // level 23 or higher.
            FingerprintManager fm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            boolean hasFingerPrint = (checkSelfPermission(android.Manifest.permission.USE_FINGERPRINT) ==
                    PackageManager.PERMISSION_GRANTED) &&
                    fm != null && fm.hasEnrolledFingerprints();

            // If the auth status is not CAPABLE or no fingerprint is available, the failure has no
            // errorCode and the description "fingerprint_not_registered".
            if (accessToken.getStatus() != AuthStatus.CAPABLE || hasFingerPrint == false) {
                // Not FIDO capable or no fingerprint enrolled, so report the problem.

                sendFailureResult("FIDO_APP_OTHER_ERROR", null,
                        "fingerprint_not_registered",
                        getResultAction(app.getPageId()),
                        null);

            } else {
                /*
                 * 保存済みのIdProviderId(IdP ID)値があるか確認し、
                 * 未登録の場合：authorize処理へ
                 * 登録済みの場合：認証処理を実行
                 */
                String idProviderId = prefs.getString("id_provider_id", null);

                // A saved ID provider ID means the user is already registered, so the FIDO SDK
                // authentication runs directly.
                if (idProviderId != null) {
                    // FIDO SDKでの認証処理を実施する。
                    AppLogger.flush();
                    new AuthenticateTask().execute(idProviderId);

                } else {

                    AppLogger.flush();

                    try {

                        AppUtils.initAuthManager(this);
                        // With no saved ID, a login consent starts instead, with the single scope
                        // from getAuthScope and false as the last argument.
                        accessToken.startLoginConsent(null, new String[] {"login consent"}, new String[] { AppUtils.getAuthScope(getApplicationContext())},
                                false);

                    } catch (android.content.ActivityNotFoundException e) {

                        try {

                            // When no activity can handle the login consent, a dialog activity is
                            // shown instead. If that dialog is also missing, the method returns
                            // without finishing this activity.
                            getApplicationContext().startActivity(
                                    new Intent(getApplicationContext(), SSOBrowserNotFoundDialogActivity.class));

                        } catch( android.content.ActivityNotFoundException aee ) {
                            return;
                        }
                    }
                    try {
                        finish();
                    } catch( android.content.ActivityNotFoundException e ) {
                    }
                }
            }
        }

    }

    /**
     * Initializes the FIDO SDK, registers the receivers and handles the launch intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbfidomanager);

        AppLogger.flush();

        // The FIDO SDK is initialised before the receivers are registered or any intent is
        // handled, because every task here calls it.
        FIDOAPSBSDK.initialize(this, true);

        LocalBroadcastManager broadcastMgr =
                LocalBroadcastManager.getInstance(this);
        // The receivers are registered before checkIntent runs. LocalBroadcastManager delivers
        // asynchronously, so error broadcasts queued while the intent is handled still reach them.
        broadcastMgr.registerReceiver(tokenResultReceiver, new IntentFilter("jp.norvemex.mb.sbm_sso.ACTION_TOKEN_RESULT"));
        IntentFilter filter = new IntentFilter("jp.norvemex.mb.sso.ACTION_FIDO_AUTH_RESULT");
        filter.addAction("jp.norvemex.mb.sso.ACTION_FIDO_DEREGISTER_AUTH_RESULT");
        broadcastMgr.registerReceiver(fidoAuthResultReceiver, filter);
        broadcastMgr.registerReceiver(fidoDeregReceiver, new IntentFilter(
                "jp.norvemex.mb.sso.FIDO_DEREGISTERATION"));
        broadcastMgr.registerReceiver(fidoDeregResultReceiver, new IntentFilter(
                "jp.norvemex.mb.sso.ACTION_FIDO_DEREGISTRATION_RESULT"));

        // On any failure while handling the intent, return to the main screen.
        try {
            checkIntent(getIntent());

        } catch (Exception e) {

            // The stored request arguments are cleared before the main screen opens in a new task.
            ZoneApplication app = (ZoneApplication) getApplication();
            app.clearArguments();

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLogger.flush();
        LocalBroadcastManager broadcastMgr =
                LocalBroadcastManager.getInstance(this);
        // Unregisters exactly the four receivers registered in onCreate. A task still running
        // after this can still post its result through its own Handler.
        broadcastMgr.unregisterReceiver(tokenResultReceiver);
        broadcastMgr.unregisterReceiver(fidoAuthResultReceiver);
        broadcastMgr.unregisterReceiver(fidoDeregReceiver);
        broadcastMgr.unregisterReceiver(fidoDeregResultReceiver);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When an existing instance receives a new intent, it goes through the same dispatch. Any
        // exception sends FINISH and restarts MainActivity in a new task.
        super.onNewIntent(intent);

        AppLogger.flush();
        try {
            checkIntent(intent);

        } catch (Exception e) {

            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
            Intent nextIntent = new Intent(getApplicationContext(), MainActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(nextIntent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // This callback and the following lifecycle callbacks only flush AppLogger after calling
        // the superclass.
        super.onPause();
        AppLogger.flush();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        AppLogger.flush();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLogger.flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.flush();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.flush();
    }

    /**
     * The activity finishes as soon as it is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Finishing on stop means this activity never comes back from the background. A running
        // AsyncTask is not cancelled by this and still posts its result.
        finish();
        AppLogger.flush();
    }

}
