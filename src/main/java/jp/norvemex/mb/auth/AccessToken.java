/*
 * Keeps one process-wide SSO client that signs a user in through an authorization-code flow,
 * refreshes and checks tokens, and relays encrypted FIDO results from a separate app. initialize
 * must run first: it supplies the application context, client credentials and callback scheme that
 * endpoint lookups, preference writes and broadcasts use. A sign-in starts in
 * authorizationRequest, which stores a random state; login and handleResponse compare the state
 * that comes back against it. Token exchanges go through requestTokens and post, which persist
 * access token, expiry, refresh token and user id in private preferences. Each outcome is
 * announced by local broadcast.
 */
package jp.norvemex.mb.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.norvemex.mb.dtm.R;

/**
 * The carrier's SSO client: sign-in in the browser (authorization code sent back to the callback
 * scheme), token refresh and check, sign-in by a FIDO temporary token, and the FIDO
 * authentication / deregistration hand-over with the carrier's FIDO app. Tokens are kept in
 * SharedPreferences, so they survive restarts.
 */
public class AccessToken {

    /**
     * Action of the broadcast for every token outcome; the error code and description extras are
     * present only on failure.
     */
    public static final String ACTION_TOKEN_RESULT = "jp.norvemex.mb.sbm_sso.ACTION_TOKEN_RESULT";
    public static final String EXTRA_ERROR_CODE = "jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_DESCRIPTION = "jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION";

    /**
     * Private preferences file holding tokens, expiry, last server time, the pending state, the
     * hand-over key and the return address.
     */
    private static final String PREFS = "jp.norvemex.mb.sbm_sso";
    /**
     * Prefix of the override keys in the default preferences; endpoint appends the number 1 to 5.
     */
    private static final String ENDPOINT_PREF = "jp.norvemex.mb.sbm_sso.p";

    /**
     * Created lazily by the synchronized getInstance; current returns the same object.
     */
    private static AccessToken instance;

    /**
     * Null until initialize; stored and getExpiration then answer null or 0, while helpers calling
     * store() directly need initialize first.
     */
    private Context context;
    private String clientId;
    private String clientSecret;
    private String callbackScheme;

    AccessToken() {
    }

    public static synchronized AccessToken getInstance() {
        if (instance == null) {
            instance = new AccessToken();
        }
        return instance;
    }

    public static AccessToken current() {
        return getInstance();
    }

    public void initialize(Context context, String clientId, String clientSecret, String callbackScheme) {
        // Keeps the application context, so the long-lived singleton holds no activity and can
        // start activities from any caller.
        this.context = context.getApplicationContext();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.callbackScheme = callbackScheme;
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String stored(String key) {
        return context == null ? null : store().getString(key, null);
    }

    /**
     * Endpoint n: 1 authorization, 2 token, 3 refresh, 4 check, 5 temporary token. The debug
     * settings jp.norvemex.mb.sbm_sso.p1..p5 override the built-in URLs.
     */
    private String endpoint(int n) {
        // Read at index n - 1, so when no override is set n must be 1 to 5 or the lookup throws
        // ArrayIndexOutOfBoundsException.
        int[] defaults = {R.string.sbid_sso_authorization_url, R.string.sbid_sso_token_url,
                R.string.sbid_sso_refresh_url, R.string.sbid_sso_check_url,
                R.string.sbid_sso_temporary_token_url};
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(ENDPOINT_PREF + n, "");
        // An empty or missing override falls back to the string resource; e.g. with p3 unset,
        // endpoint(3) returns the sbid_sso_refresh_url string.
        return "".equals(url) ? context.getString(defaults[n - 1]) : url;
    }

    // ----- token state

    /**
     * @throws SsoException before initialize has been called
     */
    public boolean isAccessTokenValid() {
        // Unlike isValid, which answers false before initialize, this reports the uninitialized
        // case as an error.
        if (context == null) {
            throw new SsoException("invalid_request", "not initialized");
        }
        return isValid();
    }

    public boolean isValid() {
        // Expiration is absolute wall-clock milliseconds written by requestTokens; a token stored
        // with expires_in 0 got expiration equal to its fetch time and is therefore already
        // invalid.
        return getAccessToken() != null && System.currentTimeMillis() < getExpiration();
    }

    public String getToken() {
        return getAccessToken();
    }

    public String getAccessToken() {
        return stored("access_token");
    }

    public String getRefreshToken() {
        return stored("refresh_token");
    }

    public String getUserId() {
        return stored("user_id");
    }

    public long getExpiration() {
        return context == null ? 0 : store().getLong("expiration", 0);
    }

    public long getExpirationMillis() {
        return getExpiration();
    }

    public long getExpirationTime() {
        return getExpiration();
    }

    public long getLastServerTime() {
        return context == null ? 0 : store().getLong("last_server_time", 0);
    }

    /**
     * FIDO capability: a fingerprint sensor and the carrier's FIDO app are both needed.
     */
    public AuthStatus getStatus() {
        // A device without the fingerprint service yields null here and so
        // BIOMETRIC_AUTH_NOT_SUPPORTED.
        FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fm == null || !fm.isHardwareDetected()) {
            return AuthStatus.BIOMETRIC_AUTH_NOT_SUPPORTED;
        }
        // Only checks that some activity answers the FIDO authentication action.
        if (context.getPackageManager().resolveActivity(
                new Intent("jp.norvemex.mb.sso.FIDO_AUTHENTICATION"), 0) == null) {
            return AuthStatus.SB_FIDO_APP_NOT_FOUND;
        }
        return AuthStatus.CAPABLE;
    }

    public void clearTokens() {
        // Drops the signed-in data but keeps state, key and return address, so a pending sign-in
        // or hand-over can still be answered.
        store().edit().remove("access_token").remove("refresh_token").remove("user_id")
                .remove("expiration").remove("last_server_time").commit();
    }

    public void clear() {
        clearTokens();
        // Also forgets the pending state and hand-over key; a later login then fails the state
        // check, and a later handleResponse fails decryption with invalid_response.
        store().edit().remove("state").remove("handover_state").remove("key").remove("return_package").remove("return_class").commit();
    }

    public void logout() {
        clear();
    }

    // ----- browser sign-in

    public void authorize(String loginHint, String[] prompt, String[] scope) {
        // Each call stores a new state, replacing any earlier one, so only the latest browser
        // sign-in can pass login's check.
        Uri.Builder uri = authorizationRequest(Uri.parse(endpoint(1)).buildUpon(), prompt, scope);
        if (loginHint != null) {
            uri.appendQueryParameter("login_hint", loginHint);
        }
        openBrowser(uri.build());
    }

    public void startLoginConsent(String loginHint, String[] prompt, String[] scope, boolean fido) {
        authorize(loginHint, prompt, scope);
    }

    private Uri.Builder authorizationRequest(Uri.Builder uri, String[] prompt, String[] scope) {
        // Committed before the URL is returned, so the state is on disk even if the process dies
        // while the browser is in front.
        String state = newState();
        store().edit().putString("state", state).commit();
        // Scope values are joined with single spaces, e.g. {"openid","profile"} becomes "openid
        // profile"; prompt is added only when given.
        uri.appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", callbackScheme)
                .appendQueryParameter("scope", TextUtils.join(" ", scope))
                .appendQueryParameter("state", state);
        if (prompt != null) {
            uri.appendQueryParameter("prompt", TextUtils.join(" ", prompt));
        }
        return uri;
    }

    private void openBrowser(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Needed because context is the application context, not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Handles the redirect back to the callback scheme. An error in the redirect is thrown; the
     * code is exchanged in the background and the result is sent as ACTION_TOKEN_RESULT.
     */
    public void login(Uri redirect, String scheme) {
        // Checks run in order: scheme prefix, server error, state, code; the first failure is
        // thrown on the caller's thread and no broadcast is sent for it.
        if (redirect == null || !redirect.toString().startsWith(scheme)) {
            throw new SsoException("invalid_request", String.valueOf(redirect));
        }
        String error = redirect.getQueryParameter("error");
        if (error != null) {
            throw new SsoException(error, redirect.getQueryParameter("error_description"));
        }
        String state = redirect.getQueryParameter("state");
        // A stored state of null, as after clear, never matches.
        if (state == null || !state.equals(stored("state"))) {
            throw new SsoException("access_denied", "state mismatch");
        }
        final String code = redirect.getQueryParameter("code");
        if (code == null) {
            throw new SsoException("invalid_request", "no code");
        }
        // The code exchange runs on a new thread; its outcome reaches listeners only through
        // ACTION_TOKEN_RESULT.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestTokens(endpoint(2), "grant_type=authorization_code&code=" + Uri.encode(code)
                            + "&redirect_uri=" + Uri.encode(callbackScheme));
                    sendTokenResult(null, null);
                } catch (SsoException e) {
                    sendTokenResult(e.getMessage(), e.getDetail());
                }
            }
        }).start();
    }

    // ----- refresh

    /**
     * Refreshes the access token synchronously, then sends ACTION_TOKEN_RESULT. A refused refresh
     * token is forgotten, so the user has to sign in again.
     */
    public synchronized void refreshToken() {
        // synchronized on the singleton, so overlapping refreshes run one after another, each
        // using the refresh token stored when it starts.
        String refreshToken = getRefreshToken();
        if (refreshToken == null) {
            throw new SsoException("invalid_grant", "no refresh token");
        }
        try {
            requestTokens(endpoint(3), "grant_type=refresh_token&refresh_token=" + Uri.encode(refreshToken));
        } catch (SsoException e) {
            // Only invalid_grant clears the tokens; network or server errors keep them so a retry
            // can reuse the same refresh token.
            if ("invalid_grant".equals(e.getMessage())) {
                clearTokens();
            }
            // The failure is both broadcast to listeners and rethrown to the caller.
            sendTokenResult(e.getMessage(), e.getDetail());
            throw e;
        }
        sendTokenResult(null, null);
    }

    public void refresh() {
        refreshToken();
    }

    public void refreshTokenSync() {
        refreshToken();
    }

    private void requestTokens(String url, String grant) {
        // Nothing is stored unless the answer holds access_token; a reply without it leaves
        // earlier tokens untouched.
        JSONObject json = post(url, grant);
        String accessToken = json.optString("access_token", null);
        if (accessToken == null) {
            throw new SsoException("invalid_response", json.toString());
        }
        SharedPreferences.Editor editor = store().edit();
        editor.putString("access_token", accessToken);
        // expires_in is in seconds; e.g. 3600 fetched at time t ms gives expiration t + 3,600,000,
        // while a missing value gives 0 and an already expired token.
        editor.putLong("expiration", System.currentTimeMillis() + json.optLong("expires_in", 0) * 1000);
        String refreshToken = json.optString("refresh_token", null);
        // A reply without refresh_token keeps the one stored earlier.
        if (refreshToken != null) {
            editor.putString("refresh_token", refreshToken);
        }
        // Committed before the check call, so if the check fails the new access token stays
        // stored, user_id keeps its earlier value, and the exception reaches the caller.
        editor.commit();
        // the check endpoint tells whose token it is
        JSONObject check = post(endpoint(4), "token=" + Uri.encode(accessToken));
        // A check reply without user_id stores null, which removes the key.
        store().edit().putString("user_id", check.optString("user_id", null)).commit();
    }

    private void sendTokenResult(String error, String description) {
        Intent intent = new Intent(ACTION_TOKEN_RESULT);
        if (error != null) {
            intent.putExtra(EXTRA_ERROR_CODE, error);
            intent.putExtra(EXTRA_ERROR_DESCRIPTION, description);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * POSTs the form with the client credentials and returns the JSON answer; an "error" in it
     * is thrown as SsoException. Called on the main thread, where Android forbids network I/O,
     * it runs the exchange on a worker thread and waits for it.
     */
    private JSONObject post(final String url, final String form) {
        // On the main thread, post re-enters itself on a new worker thread, which has no looper
        // and so takes the network path, and blocks until it finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            FutureTask<JSONObject> exchange = new FutureTask<>(new Callable<JSONObject>() {
                @Override
                public JSONObject call() {
                    return post(url, form);
                }
            });
            new Thread(exchange).start();
            try {
                return exchange.get();
            } catch (ExecutionException e) {
                // The worker's Error or RuntimeException is rethrown unwrapped, so callers see the
                // same SsoException as they would off the main thread.
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
                throw (RuntimeException) e.getCause();
            } catch (InterruptedException e) {
                throw new SsoException("network_error", e.toString());
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and for reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Client credentials are appended after the caller's form fields, in the body, encoded
            // as UTF-8.
            byte[] body = (form + "&client_id=" + Uri.encode(clientId)
                    + "&client_secret=" + Uri.encode(clientSecret)).getBytes("UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            // From status 400 on, the error stream is read, which is where the server's JSON error
            // arrives; with no body, in is null and buf stays empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; in != null && (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            if (in != null) {
                in.close();
            }
            // getDate is 0 when the answer has no Date header, so last_server_time is only updated
            // from a real server date.
            if (connection.getDate() != 0) {
                store().edit().putLong("last_server_time", connection.getDate()).commit();
            }
            JSONObject json;
            try {
                // A non-JSON body, the empty one included, becomes server_error with the status,
                // e.g. an HTML page with status 502 gives "HTTP 502".
                json = new JSONObject(buf.toString("UTF-8"));
            } catch (JSONException e) {
                throw new SsoException("server_error", "HTTP " + status);
            }
            // An error field is thrown even with status 200, and a JSON body without one is
            // returned even with a 4xx status.
            if (json.has("error")) {
                throw new SsoException(json.optString("error"), json.optString("error_description", null));
            }
            return json;
        } catch (IOException e) {
            // Connection and stream failures map to network_error; disconnect runs on every path.
            throw new SsoException("network_error", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ----- FIDO hand-over with the carrier's FIDO app

    /**
     * Asks the FIDO app to authenticate; its encrypted answer comes back to returnClass as
     * jp.norvemex.mb.sso.FIDO_AUTHENTICATION_RESULT and goes to handleResponse.
     */
    public void authenticate(String returnPackage, String returnClass, String[] prompt, String[] scope) {
        startFido("jp.norvemex.mb.sso.FIDO_AUTHENTICATION", returnPackage, returnClass, prompt, scope);
    }

    public void deregister(String returnPackage, String returnClass, String[] prompt, String[] scope) {
        startFido("jp.norvemex.mb.sso.FIDO_DEREGISTER_AUTHENTICATION", returnPackage, returnClass, prompt, scope);
    }

    private void startFido(String action, String returnPackage, String returnClass, String[] prompt, String[] scope) {
        // The status name, e.g. SB_FIDO_APP_NOT_FOUND, is passed to SsoException; getStatus may be
        // called twice here.
        if (getStatus() != AuthStatus.CAPABLE) {
            throw new SsoException(getStatus().name());
        }
        // Builds the same parameters as a browser sign-in, storing a new state, but hands the FIDO
        // app only the encoded query string.
        String query = authorizationRequest(new Uri.Builder(), prompt, scope).build().getEncodedQuery();
        Intent intent = new Intent(action);
        // Must follow authorizationRequest so the hand-over picks up the state just stored.
        putHandOver(intent, returnPackage, returnClass);
        intent.putExtra("AUTHORIZATION_REQUEST_PARAM", query);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Puts a fresh result key and the return address into the intent and keeps them for the
     * answer. The state is the one of the authorization request just made, kept apart for the
     * answer, as a sign-in consent on the way may make a new one.
     */
    private void putHandOver(Intent intent, String returnPackage, String returnClass) {
        // A new 128-bit AES key for every hand-over; handleResponse decrypts with whichever key
        // was stored last.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String encKey = Base64.encodeToString(key, Base64.NO_WRAP);
        String state = stored("state");
        // Committed before the intent is sent, so the answer can still be decrypted after a
        // process restart.
        store().edit().putString("key", encKey).putString("handover_state", state)
                .putString("return_package", returnPackage).putString("return_class", returnClass).commit();
        intent.putExtra("KEY", encKey);
        intent.putExtra("STATE", state);
        intent.putExtra("PACKAGE_NAME", returnPackage);
        intent.putExtra("ACTIVITY_NAME", returnClass);
    }

    /**
     * Decrypts the FIDO app's RESULT_JSON ({"iv","cipher_text"}) and tells the waiting screen by
     * local broadcast. A successful authentication signs in with its temporary token; a successful
     * deregistration-authentication hands over to the deregistration itself.
     */
    public void handleResponse(String resultJson, String action, boolean silent) {
        JSONObject result;
        try {
            JSONObject wrapper = new JSONObject(resultJson);
            // AES-CBC with PKCS5 padding using the stored key and the sent IV; any JSON, Base64,
            // key or padding failure, a missing stored key included, becomes invalid_response.
            byte[] key = Base64.decode(stored("key"), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Base64.decode(wrapper.getString("iv"), Base64.NO_WRAP)));
            result = new JSONObject(new String(cipher.doFinal(
                    Base64.decode(wrapper.getString("cipher_text"), Base64.NO_WRAP)), "UTF-8"));
        } catch (Exception e) {
            throw new SsoException("invalid_response", e.toString());
        }
        String state = result.optString("state", null);
        // An answer without a state skips this check; one with a state must equal handover_state,
        // not the current state, which a browser sign-in may have replaced in the meantime.
        if (state != null && !state.equals(stored("handover_state"))) {
            throw new SsoException("access_denied", "state mismatch");
        }
        // Success means result is exactly SUCCESS; a missing result counts as failure.
        boolean success = "SUCCESS".equals(result.optString("result"));
        String resultAction;
        // The incoming action picks the broadcast; any action other than the two deregistration
        // results is handled as an authentication result.
        if ("jp.norvemex.mb.sso.FIDO_DEREGISTER_AUTHENTICATION_RESULT".equals(action)) {
            resultAction = "jp.norvemex.mb.sso.ACTION_FIDO_DEREGISTER_AUTH_RESULT";
            if (success) {
                // A fresh key and state are stored and sent with the deregistration action to the
                // stored return address, so its answer needs that new key.
                Intent dereg = new Intent("jp.norvemex.mb.sso.FIDO_DEREGISTERATION");
                putHandOver(dereg, stored("return_package"), stored("return_class"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(dereg);
            }
        } else if ("jp.norvemex.mb.sso.FIDO_DEREGISTERATION_RESULT".equals(action)) {
            resultAction = "jp.norvemex.mb.sso.ACTION_FIDO_DEREGISTRATION_RESULT";
        } else {
            resultAction = "jp.norvemex.mb.sso.ACTION_FIDO_AUTH_RESULT";
            String temporaryToken = result.optString("temporary_token", null);
            // A success without temporary_token broadcasts the result but opens no browser; with
            // it, the current state is sent so the code redirect passes login's state check.
            if (success && temporaryToken != null) {
                // the sign-in service turns the temporary token into a code for the callback scheme
                Uri.Builder uri = Uri.parse(endpoint(5)).buildUpon()
                        .appendQueryParameter("temporary_token", temporaryToken)
                        .appendQueryParameter("client_id", clientId)
                        .appendQueryParameter("redirect_uri", callbackScheme)
                        .appendQueryParameter("state", stored("state"));
                // session_token is forwarded only when the FIDO app supplied one.
                String sessionToken = result.optString("session_token", null);
                if (sessionToken != null) {
                    uri.appendQueryParameter("session_token", sessionToken);
                }
                openBrowser(uri.build());
            }
        }
        // Every path reaching here broadcasts, success or not; absent fields become null extras.
        Intent intent = new Intent(resultAction);
        intent.putExtra("result", result.optString("result", null));
        intent.putExtra("errorStatus", result.optString("error", null));
        intent.putExtra("errorCode", result.optString("errorCode", null));
        intent.putExtra("errorDescription", result.optString("errorDescription", null));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static String newState() {
        // 16 random bytes give a 22-character URL-safe string with no padding, usable as a query
        // parameter as is.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}
