/*
 * Exercises fingerprint (FIDO UAF) registration, sign-in and removal end to end, with FidoRpServer
 * and SignInServer answering the app over HTTP(S) and Robolectric's fingerprint shadow playing the
 * sensor. The test keeps its own stack of screens: launch resolves each intent the app starts,
 * sends http(s) links to browse, records intents for other packages in answer, and otherwise
 * builds a screen or hands the intent to an existing one; settle removes finished screens and
 * returns their results. run is the loop every wait goes through: it advances the main looper,
 * launches started intents, settles and answers a pending fingerprint prompt as finger says, until
 * a condition holds. sdk calls FIDOAPSBSDK on a worker thread while run drives the screens.
 */
package jp.norvemex.mb.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.sbfido.ErrorCode;
import jp.norvemex.sbfido.FIDOAPSBSDK;
import standin.FidoRpServer;
import standin.SignInServer;

/** Fingerprint login (FIDO UAF) against the RP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FidoLoginTest {

    private Application app;
    /**
     * Shared by setUp, which enables hardware and enrollment, and run, which answers prompts.
     */
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        byte[] cert = "signing certificate of the app".getBytes("UTF-8");
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The app's package gets a fixed signature, so the facet sent by the app can match the one
        // FidoRpServer is given below.
        info.signatures = new Signature[]{new Signature(cert)};
        // SHA-1 gives 20 bytes, which unpadded Base64 turns into 27 characters after the
        // "android:apk-key-hash:" prefix.
        String facet = "android:apk-key-hash:" + Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(cert), Base64.NO_PADDING | Base64.NO_WRAP);
        SignInServer.start();
        FidoRpServer.start(facet);
        // HTTPS connections made with the default factory, the app's and browse's, go through
        // FidoRpServer's client factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(FidoRpServer.clientSocketFactory());
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        ZoneCoreService core = Robolectric.setupService(ZoneCoreService.class);
        // A bindService call for ZoneCoreService's component gets the binder of the service built
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZoneCoreService.class), core.onBind(null));
        // as on Android, unbinding does not report the service as lost
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() {
        FidoRpServer.stop();
        SignInServer.stop();
    }

    /** Signs in through the sign-in stand-in as the browser would. */
    private void signIn() throws Exception {
        AccessToken token = AppUtils.initAuthManager(app);
        // authorize starts the browser intent whose data browse plays; run then drives the screens
        // until the token manager holds a refresh token.
        token.authorize(null, null, new String[]{AppUtils.getAuthScope(app)});
        browse(shadowOf(app).getNextStartedActivity().getData());
        run(() -> token.getRefreshToken() != null);
    }

    // The screens as Android stacks them: new ones on top, results handed back, singleTop and
    // CLEAR_TOP delivered to the existing screen, the browser played against the stand-ins.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps a screen to the screen that started it for a result; settle uses it to hand the result
     * back.
     */
    private final Map<Activity, Activity> parents = new HashMap<>();
    /**
     * Screens currently resumed, so pause is called at most once per resume and settle resumes the
     * top only when it is not.
     */
    private final Set<Activity> resumed = new HashSet<>();
    /**
     * Null leaves fingerprint prompts unanswered, true makes them succeed, false makes them fail
     * and then lock out.
     */
    private Boolean finger;
    /**
     * The last intent addressed to another package.
     */
    private Intent answer;

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        launch(intent.setClassName(app, type.getName()));
        // Returns whatever launch left on top, cast to type.
        return type.cast(stack.get(stack.size() - 1).get());
    }

    private void launch(Intent intent) {
        try {
            // An implicit intent is resolved through PackageManager; a match in this package
            // becomes explicit, and otherwise http or https data ("http" prefix) goes to browse.
            if (intent.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                    intent.setClassName(app, info.activityInfo.name);
                } else if (intent.getData() != null && intent.getData().getScheme().startsWith("http")) {
                    browse(intent.getData());
                    return;
                }
            }
            // An intent still unresolved is dropped.
            if (intent.getComponent() == null) {
                return;
            }
            if (!intent.getComponent().getPackageName().equals(app.getPackageName())) {
                answer = intent; // to another app
                return;
            }
            // Settling first removes finished screens before their position in the stack is
            // judged.
            settle();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // SBFidoManager is handled as singleTop whatever the flags say.
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || type == SBFidoManager.class;
            // Keeps the highest index of a screen of the same class, since the last match wins.
            int existing = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == type) {
                    existing = i;
                }
            }
            // CLEAR_TOP finishes the screens above the match one by one, settling after each so
            // every result goes back before the next finish. Example: [A, B, C] with A matched
            // leaves [A].
            if (existing >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.size() > existing + 1) {
                    stack.get(stack.size() - 1).get().finish();
                    settle();
                }
            }
            ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // a result goes back to the screen on top, which asked for it
            Activity parent = null;
            // The top screen's next pending startActivityForResult is taken only when it
            // filterEquals this intent, which compares action, data, type, class, package and
            // categories but not extras.
            ShadowActivity.IntentForResult r = top == null ? null : shadowOf(top.get()).peekNextStartedActivityForResult();
            if (r != null && r.intent.filterEquals(intent)) {
                shadowOf(top.get()).getNextStartedActivityForResult();
                // Only a non-negative request code asks for a result, so only then does the top
                // screen become the parent.
                parent = r.requestCode >= 0 ? top.get() : null;
            }
            // Same class on top with singleTop, or found by CLEAR_TOP: the intent goes to
            // onNewIntent and no screen is built.
            if (top != null && top.get().getClass() == type && (singleTop || existing >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                pause(top);
                top.newIntent(intent).resume();
                resumed.add(top.get());
                return;
            }
            pause(top);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            if (parent != null) {
                // Lets the new screen's getCallingActivity name the screen that asked.
                shadowOf(c.get()).setCallingActivity(parent.getComponentName());
                parents.put(c.get(), parent);
            }
            stack.add(c);
            c.setup();
            resumed.add(c.get());
        } catch (Exception e) {
            // Any failure surfaces as an AssertionError, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    private void pause(ActivityController<? extends Activity> c) {
        // remove returns false for a screen not resumed, which skips the pause.
        if (c != null && resumed.remove(c.get())) {
            c.pause();
        }
    }

    /** Removes finished screens (handing back their results) and resumes the one on top. */
    private void settle() {
        // Iterates over a copy because finished controllers are removed from stack inside the
        // loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                stack.remove(c);
                pause(c);
                c.stop().destroy();
                Activity parent = parents.remove(c.get());
                if (parent != null) {
                    // The parent gets the child's own intent, result code and result data.
                    shadowOf(parent).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                // add returns false when the top is already resumed, which skips a second resume.
                if (!stack.isEmpty() && resumed.add(stack.get(stack.size() - 1).get())) {
                    stack.get(stack.size() - 1).resume();
                }
            }
        }
    }

    /** The browser: follows the stand-in's redirect back to the app. */
    private void browse(Uri uri) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // Redirects are not followed, so the Location header of the first answer is read; asking
        // for the header sends the request.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        if (location != null) {
            // The Location comes back as a browsable VIEW intent, which launch resolves to the
            // app's own screen; no Location means nothing is launched.
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE));
        }
    }

    /** Runs the screens, their background work and the finger until the condition holds. */
    private void run(Callable<Boolean> done) throws Exception {
        // At most 300 rounds, each advancing the looper by 100 ms and sleeping 20 ms, so about 30
        // s of looper time and 6 s of real time before giving up.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Launches every queued start, in order, before settling.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                launch(next);
            }
            settle();
            try {
                // An IllegalStateException from the shadow, raised when no prompt is pending, is
                // ignored and the loop goes on.
                if (Boolean.TRUE.equals(finger)) {
                    fingerprints.authenticationSucceeds();
                } else if (Boolean.FALSE.equals(finger)) {
                    fingerprints.authenticationFails();
                    // refused again and again: the system locks the sensor out
                    Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
                    pending.setAccessible(true);
                    ((FingerprintManager.AuthenticationCallback) pending.get(null)).onAuthenticationError(
                            FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "lockout");
                    pending.set(null, null);
                }
            } catch (IllegalStateException notAsked) {
            }
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.call());
    }

    private static SwitchPreference fidoSwitch(AppSettingActivity settings) {
        // The switch keyed "fido_setting" in the SettingsFragment placed in R.id.container.
        return (SwitchPreference) ((SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.container)).findPreference("fido_setting");
    }

    /**
     * A plain activity built and passed to FIDOAPSBSDK.initialize on first use; later SDK calls
     * and checks in the same test use it.
     */
    private Activity sdkCaller;

    /** Calls the SDK as SBFidoManager does, off the main thread, playing the screens meanwhile. */
    private Object[] sdk(Function<Activity, Object[]> call) throws Exception {
        if (sdkCaller == null) {
            sdkCaller = Robolectric.buildActivity(Activity.class).setup().get();
            FIDOAPSBSDK.initialize(sdkCaller, true);
        }
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The call runs on a new thread while run drives the main looper; if it throws, result
        // stays null and run fails after its last round.
        new Thread(() -> result.set(call.apply(sdkCaller))).start();
        run(() -> result.get() != null);
        return result.get();
    }

    /** Signs in and registers a key through the SDK as SBFidoManager does; returns the IdP ID. */
    private String register() throws Exception {
        signIn();
        String token = AccessToken.getInstance().getToken();
        // The finger accepts every prompt from here on, including those in later steps of the same
        // test.
        finger = true;
        Object[] result = sdk(a -> FIDOAPSBSDK.registration(a, "https://127.0.0.1:18083/fido/reg/request",
                "https://127.0.0.1:18083/fido/reg/response", token, true));
        // Element 3 of the result must be 0; element 4, the IdP ID, is stored as id_provider_id.
        assertEquals(0, result[3]);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id_provider_id", (String) result[4]).commit();
        return (String) result[4];
    }

    private Object[] authenticate(String idpId) throws Exception {
        return sdk(a -> FIDOAPSBSDK.authentication(a, idpId, "https://127.0.0.1:18083/fido/auth/request",
                "https://127.0.0.1:18083/fido/auth/response", true));
    }

    private String registerAndSignOut() throws Exception {
        String idpId = register();
        // Clearing the token makes any later sign-in go through the fingerprint.
        AccessToken.getInstance().clear();
        return idpId;
    }

    @Test
    public void fingerprintLoginIsTurnedOffInSettings() throws Exception {
        String idpId = register();
        AppSettingActivity settings = open(AppSettingActivity.class, new Intent());
        SwitchPreference fido = fidoSwitch(settings);
        assertTrue(fido.isChecked());
        // Calls the switch's listener directly, as a tap turning it off would, then confirms the
        // dialog.
        fido.getOnPreferenceChangeListener().onPreferenceChange(fido, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until both FidoRpServer and the SDK have dropped the key, and then for the switch
        // to show off.
        run(() -> !FidoRpServer.isRegistered(idpId) && FIDOAPSBSDK.getRegistered(sdkCaller, idpId) == ErrorCode.NOT_ENROLLED_CLIENT);
        run(() -> !fidoSwitch(settings).isChecked());
        // a sign-in with the removed key is refused
        assertEquals(-1, authenticate(idpId)[3]);
    }

    @Test
    public void resetRemovesTheStoredKeys() throws Exception {
        String idpId = register();
        // The key is enrolled before remove, remove reports 0, and afterwards the SDK reports the
        // client not enrolled.
        assertEquals(ErrorCode.ALREADY_USER_ENROLLED, FIDOAPSBSDK.getRegistered(sdkCaller, idpId));
        assertEquals(0, sdk(a -> new Object[]{FIDOAPSBSDK.remove(a)})[0]);
        assertEquals(ErrorCode.NOT_ENROLLED_CLIENT, FIDOAPSBSDK.getRegistered(sdkCaller, idpId));
    }

    private void onWifi() {
        // on Wi-Fi the start screen offers the fingerprint (on the mobile network it signs in directly)
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void fingerprintSignInFromTheStartScreenAndAReplayIsRefused() throws Exception {
        // finger is still true from register, so the first sign-in succeeds.
        registerAndSignOut();
        onWifi();
        open(Start002S151Activity.class, new Intent("Start002S151Activity.INTENT_ACTION_REQUEST_FIDO_AUTH"));
        run(() -> AppUtils.hasRefreshToken(app));

        // the authenticator's counter set back: the next assertion looks replayed
        AccessToken.getInstance().clear();
        SQLiteDatabase db = app.openOrCreateDatabase("dbFido", 0, null);
        // Sets COUNTER back to 0 in TABLE_SIGN_COUNTER of the dbFido database.
        db.execSQL("UPDATE TABLE_SIGN_COUNTER SET COUNTER = 0");
        db.close();
        // Clears earlier dialogs, so the wait below matches only a dialog from the second attempt.
        ShadowAlertDialog.reset();
        open(Start002S151Activity.class, new Intent("Start002S151Activity.INTENT_ACTION_REQUEST_FIDO_AUTH"));
        run(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The refused attempt stores no refresh token.
        assertFalse(AppUtils.hasRefreshToken(app));
    }

    @Test
    public void fingerprintLoginIsTurnedOnInSettings() throws Exception {
        signIn();
        AppSettingActivity settings = open(AppSettingActivity.class, new Intent());
        SwitchPreference fido = fidoSwitch(settings);
        assertFalse(fido.isChecked());

        // the finger refused: the switch stays off and the error is shown
        finger = false;
        // With the finger refusing, turning the switch on must show error_001_msg and leave it
        // off.
        fido.getOnPreferenceChangeListener().onPreferenceChange(fido, true);
        run(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.error_001_msg).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(fidoSwitch(settings).isChecked());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        finger = true;
        // Lets a second of looper time pass after the lockout before the next try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fido.getOnPreferenceChangeListener().onPreferenceChange(fido, true);
        run(() -> fidoSwitch(settings).isChecked());
        // The IdP ID now stored as id_provider_id must be registered on FidoRpServer.
        assertTrue(FidoRpServer.isRegistered(PreferenceManager.getDefaultSharedPreferences(app).getString("id_provider_id", null)));
    }

    @Test
    public void anotherAppsFingerprintSignInIsAnswered() throws Exception {
        registerAndSignOut();
        // Terms marked agreed for this request from another app.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("terms_of_use_agreed_flag-4", true).commit();
        byte[] key = new byte[16];
        // The request carries the other app's package, activity, STATE, a 16-byte AES key in
        // Base64 and its authorization parameters.
        launch(new Intent("jp.norvemex.mb.sso.FIDO_AUTHENTICATION").putExtra("PACKAGE_NAME", "com.example.other")
                .putExtra("ACTIVITY_NAME", "com.example.other.LoginActivity").putExtra("STATE", "other-state")
                .putExtra("KEY", Base64.encodeToString(key, Base64.NO_WRAP))
                .putExtra("AUTHORIZATION_REQUEST_PARAM", "response_type=code&client_id=other"));
        // Waits until launch records an intent addressed to another package.
        run(() -> answer != null);
        assertEquals("jp.norvemex.mb.sso.FIDO_AUTHENTICATION_RESULT", answer.getAction());
        assertEquals("com.example.other.LoginActivity", answer.getComponent().getClassName());
        JSONObject wrapper = new JSONObject(answer.getStringExtra("RESULT_JSON"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decrypts with the same key and the IV sent in the wrapper's iv field.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Base64.decode(wrapper.getString("iv"), Base64.NO_WRAP)));
        JSONObject result = new JSONObject(new String(cipher.doFinal(Base64.decode(wrapper.getString("cipher_text"), Base64.NO_WRAP)), "UTF-8"));
        assertEquals("SUCCESS", result.getString("result"));
        // The answer must echo the STATE sent and hold a temporary token.
        assertEquals("other-state", result.getString("state"));
        assertNotNull(result.getString("temporary_token"));
    }
}
