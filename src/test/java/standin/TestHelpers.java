package standin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.util.AppUtils;

/** What the tests share: the browser played at the sign-in stand-in, and waiting on the main looper. */
public final class TestHelpers {
    private TestHelpers() {
    }

    /** Opens the sign-in page that the app started, as a browser would; returns the redirect back to the app. */
    public static Uri signInRedirect(Intent browser) throws Exception {
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection connection = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /** Signs in through AccessToken at the sign-in stand-in, the browser played here. */
    public static AccessToken signIn(Application app) throws Exception {
        final AccessToken token = AppUtils.initAuthManager(app);
        token.authorize(null, new String[]{"login consent"}, new String[]{AppUtils.getAuthScope(app)});
        token.login(signInRedirect(shadowOf(app).getNextStartedActivity()), "sbm-mysbplus://");
        await(() -> token.getRefreshToken() != null);
        return token;
    }

    /** Runs the main looper until the condition holds; fails after about five seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
