/*
 * Tests AccessToken's sign-in flows against a local SignInServer that is started before each test
 * and stopped after it. start() makes a fresh, initialised instance whose answers show what was
 * stored. browse() follows the URL the app opened to the redirect, which login() then consumes
 * after authorize() or authenticate(). Outcomes arrive as local broadcasts collected in two lists,
 * which awaitTokenResult() reads in arrival order. A successful sign-in survives restart, refresh
 * and logout as the tests check; a refused sign-in or a failed refresh leaves no refresh token.
 */
package jp.norvemex.mb.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.norvemex.mb.dtm.R;
import standin.TestHelpers;
import standin.SignInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessTokenTest {
    private Application app;
    /**
     * ACTION_TOKEN_RESULT broadcasts in arrival order; awaitTokenResult removes the oldest, so
     * each flow must take its own result.
     */
    private final List<Intent> tokenResults = new ArrayList<>();
    /**
     * FIDO result broadcasts, read only by the FIDO test.
     */
    private final List<Intent> fidoResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SignInServer.start();
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokenResults.add(intent);
            }
        }, new IntentFilter(AccessToken.ACTION_TOKEN_RESULT));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fidoResults.add(intent);
            }
        }, new IntentFilter("jp.norvemex.mb.sso.ACTION_FIDO_AUTH_RESULT"));
    }

    @After
    public void tearDown() {
        SignInServer.stop();
    }

    /** As AppUtils.initAuthManager sets it up; a new instance stands for a restarted app. */
    private AccessToken start() {
        AccessToken token = new AccessToken();
        token.initialize(app, app.getString(R.string.sbid_sso_client_id),
                app.getString(R.string.sbid_sso_client_secret), "sbm-mysbplus://");
        return token;
    }

    /** Plays the browser: opens the URL the app started and returns where it is redirected. */
    private Uri browse() throws Exception {
        // Takes the next queued started activity, so authorize or authenticate must have run just
        // before.
        return TestHelpers.signInRedirect(shadowOf(app).getNextStartedActivity());
    }

    private Intent awaitTokenResult() throws Exception {
        // Waits until a broadcast is in, then pops the oldest one.
        TestHelpers.await(() -> !tokenResults.isEmpty());
        return tokenResults.remove(0);
    }

    private AccessToken signIn() throws Exception {
        AccessToken token = start();
        token.authorize(null, new String[]{"login consent"}, new String[]{"openid sbplus"});
        token.login(browse(), "sbm-mysbplus://");
        // No error code on the result broadcast means the sign-in succeeded.
        assertNull(awaitTokenResult().getStringExtra(AccessToken.EXTRA_ERROR_CODE));
        return token;
    }

    @Test
    public void signInByRedirectSurvivesRestart() throws Exception {
        // A new instance finds the same access token, which the server still accepts, and the
        // stored user id.
        String accessToken = signIn().getAccessToken();

        AccessToken restarted = start();
        assertTrue(restarted.isAccessTokenValid());
        assertEquals(accessToken, restarted.getToken());
        assertTrue(SignInServer.isValidAccessToken(accessToken));
        assertEquals("standin-user", restarted.getUserId());
    }

    @Test
    public void expiredAccessTokenIsRefreshed() throws Exception {
        // A one-second lifetime, then the default is restored, so the refreshed token lasts an
        // hour.
        SignInServer.accessTokenSeconds = 1;
        String expired = signIn().getAccessToken();
        SignInServer.accessTokenSeconds = 3600;
        // 1100 ms passes the 1-second lifetime, so the restarted instance sees an expired token.
        Thread.sleep(1100);

        AccessToken token = start();
        assertFalse(token.isAccessTokenValid());
        // as MainActivity does: on the main thread, where Android refuses network I/O
        List<Thread> connecting = new ArrayList<>();
        ProxySelector proxies = ProxySelector.getDefault();
        // java.net HTTP connections ask the default ProxySelector for each URL, so this selector
        // records the thread of every connection. Returning NO_PROXY keeps them direct, and the
        // finally block puts the old selector back.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                connecting.add(Thread.currentThread());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            token.refreshToken();
        } finally {
            ProxySelector.setDefault(proxies);
        }

        assertFalse(connecting.isEmpty());
        // The test thread is the main looper's thread, so the refresh has to open its connections
        // on some other thread.
        assertFalse(connecting.contains(Looper.getMainLooper().getThread()));
        assertTrue(token.isValid());
        assertNotEquals(expired, token.getToken());
        assertTrue(SignInServer.isValidAccessToken(token.getToken()));
        // A successful refresh also sends a token result without an error code.
        assertNull(awaitTokenResult().getStringExtra(AccessToken.EXTRA_ERROR_CODE));
    }

    @Test
    public void refusedRefreshNeedsSignInAgain() throws Exception {
        AccessToken token = signIn();
        // The server now refuses this refresh token, so the refresh must fail with invalid_grant.
        SignInServer.expire(token.getRefreshToken());
        try {
            token.refreshToken();
            fail();
        } catch (SsoException e) {
            assertEquals("invalid_grant", e.getMessage());
        }
        assertEquals("invalid_grant", awaitTokenResult().getStringExtra(AccessToken.EXTRA_ERROR_CODE));
        // Both fresh instances read storage, showing that the failed refresh removed the stored
        // refresh token and left no valid session.
        assertNull(start().getRefreshToken());
        assertFalse(start().isValid());
    }

    @Test
    public void prepaidUserIsRefusedAtRedirect() throws Exception {
        // The server answers the sign-in with an error and a detail code. login() throws both, and
        // no refresh token is kept.
        SignInServer.refuseSignIn("sbid_invalid_user", "2303");
        AccessToken token = start();
        token.authorize(null, new String[]{"consent"}, new String[]{"openid sbplus"});
        try {
            token.login(browse(), "sbm-mysbplus://");
            fail();
        } catch (SsoException e) {
            assertEquals("sbid_invalid_user", e.getMessage());
            assertEquals("2303", e.getDetail());
        }
        assertNull(token.getRefreshToken());
    }

    @Test
    public void redirectWithoutStateIsRefused() throws Exception {
        AccessToken token = start();
        token.authorize(null, new String[]{"consent"}, new String[]{"openid sbplus"});
        Uri redirect = browse();
        try {
            // The redirect is rebuilt with only the code, dropping state, and login() refuses it
            // as access_denied.
            token.login(redirect.buildUpon().clearQuery()
                    .appendQueryParameter("code", redirect.getQueryParameter("code")).build(), "sbm-mysbplus://");
            fail();
        } catch (SsoException e) {
            assertEquals("access_denied", e.getMessage());
        }
        assertNull(token.getRefreshToken());
    }

    @Test
    public void logoutClearsTokens() throws Exception {
        // After logout, a fresh instance finds no tokens at all.
        signIn().logout();
        AccessToken restarted = start();
        assertNull(restarted.getAccessToken());
        assertNull(restarted.getRefreshToken());
        assertFalse(restarted.isAccessTokenValid());
    }

    @Test
    public void fidoAuthenticationSignsInWithTemporaryToken() throws Exception {
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Only hardware is set, with no enrolled finger. authenticate() starts the
        // FIDO_AUTHENTICATION activity, with STATE and KEY extras for the answer.
        fingerprint.setIsHardwareDetected(true);
        AccessToken token = start();
        token.authenticate("jp.norvemex.mb.dtm", "jp.norvemex.mb.dtm.SBFidoManager",
                new String[]{"login"}, new String[]{"openid sbplus"});
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("jp.norvemex.mb.sso.FIDO_AUTHENTICATION", request.getAction());

        // the FIDO app's answer, encrypted as SBFidoManager.sendAuthResult does
        String answer = "{\"result\":\"SUCCESS\",\"state\":\"" + request.getStringExtra("STATE")
                + "\",\"temporary_token\":\"" + SignInServer.issueTemporaryToken("fido-user") + "\"}";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // KEY is a base64 AES key. Initialising CBC for encryption without an IV makes the cipher
        // pick a random one, which getIV() returns to send along.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(request.getStringExtra("KEY"), Base64.NO_WRAP), "AES"));
        String resultJson = "{\"iv\":\"" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "\",\"cipher_text\":\""
                + Base64.encodeToString(cipher.doFinal(answer.getBytes()), Base64.NO_WRAP) + "\"}";
        // The answer JSON is encrypted and wrapped as {iv, cipher_text}, and it must echo STATE.
        // It is handed over under the result action name.
        token.handleResponse(resultJson, "jp.norvemex.mb.sso.FIDO_AUTHENTICATION_RESULT", false);

        // LocalBroadcastManager delivers asynchronous broadcasts through the main looper, so it is
        // idled before fidoResults is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SUCCESS", fidoResults.get(0).getStringExtra("result"));
        // The temporary token leads to a normal redirect sign-in, which stores the user id the
        // server issued it for.
        token.login(browse(), "sbm-mysbplus://");
        assertNull(awaitTokenResult().getStringExtra(AccessToken.EXTRA_ERROR_CODE));
        assertEquals("fido-user", start().getUserId());
    }
}
