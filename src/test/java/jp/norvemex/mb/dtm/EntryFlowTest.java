/*
 * Drives the app's entry screens under Robolectric one screen at a time. Each test writes shared
 * preferences, shows a screen, clicks its buttons and then takes the next activity the application
 * was asked to start, checking its class, extras or data. The shown list acts as a hand-built back
 * stack: show pauses and stops the top screen and destroys finished ones before it builds the
 * next. setUp starts SignInServer and binds ZoneCoreService so every screen can connect, and
 * tearDown waits for AsyncTask work and drains the main looper before stopping the server. Helpers
 * play the launcher, a web page, the browser and the FIDO app by handing the app the intents those
 * would send.
 */
package jp.norvemex.mb.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.TestHelpers;
import standin.SignInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EntryFlowTest.ShadowTextToast.class)
public class EntryFlowTest {
    /** The app targets SDK 28, where a text toast has its own view (FidoUtil.showToastThen restyles it). */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        /**
         * Builds the toast by hand with a TextView holding the text as its view, so code that
         * reads or restyles the toast's view finds one; the duration is copied from the argument.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = new Toast(context);
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
            toast.setDuration(duration);
            return toast;
        }
    }

    /**
     * Sent URL-encoded as the deep link's returnurl value; web-caller tests expect the app's last
     * started intent to carry exactly this string as its data.
     */
    private static final String RETURN_URL = "https://portal.example/top";

    private Application app;
    /**
     * Controllers of the screens on display, oldest first; show appends to it and drops finished
     * ones.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SignInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Granted for every test, so screens that check this permission find it held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // each screen binds ZoneCoreService
        ZoneCoreService core = Robolectric.setupService(ZoneCoreService.class);
        // A bindService call for ZoneCoreService's component now gets the binder of the service
        // built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZoneCoreService.class), core.onBind(null));
        // With this off, unbinding does not call onServiceDisconnected, as on a device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() throws Exception {
        // a screen's data request still under way would answer into the next test's looper
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestHelpers.await(() -> pool.getActiveCount() == 0);
        // Runs whatever those tasks posted to the main looper while this test is still active.
        shadowOf(Looper.getMainLooper()).idle();
        SignInServer.stop();
    }

    private Intent nextStarted(Class<? extends Activity> expected) {
        // Takes the intent off the queue, so each started activity is checked only once; an empty
        // queue fails with the expected class named.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Brings up the activity for intent as a device would: the one below stops, finished ones go. */
    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // Walks from the top down so indexes stay valid after remove; only the topmost controller
        // is paused and stopped, since those below were stopped when covered. Example: shown is
        // [A, B] and B is finishing: B is paused, stopped, destroyed and removed, and A stays
        // stopped under the new screen.
        int top = shown.size() - 1;
        for (int i = top; i >= 0; i--) {
            ActivityController<?> below = shown.get(i);
            if (i == top) {
                below.pause().stop();
            }
            if (below.get().isFinishing()) {
                shown.remove(i).destroy();
            }
        }
        // setup runs create, start, resume and visible, so the screen returned is already resumed.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        return controller.get();
    }

    private <T extends Activity> T start(Class<T> type) {
        // Shows the screen the app just asked for, failing if the next started intent names
        // another class.
        return show(type, nextStarted(type));
    }

    /** Launcher → MainActivity (→ splash → MainActivity again on the process's first start), which routes by sequence. */
    private void launch() {
        show(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()));
        // peek leaves the intent queued; when it is not the splash screen, the routing intent
        // stays queued for the test to take.
        Intent splash = shadowOf(app).peekNextStartedActivity();
        if (splash != null && MainSplashActivity.class.getName().equals(splash.getComponent().getClassName())) {
            start(MainSplashActivity.class);
            // Advances the main looper's clock by one second, so anything the splash screen posted
            // within that span runs before the MainActivity it starts is shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            start(MainActivity.class);
        }
    }

    /** A web page opens the app through sbm-mysbplus-auth:// (SBFidoManager takes it). */
    private void openFromWeb() {
        // Uri.encode escapes the return URL so it stays a single query value.
        Uri uri = Uri.parse("sbm-mysbplus-auth://auth?returnurl=" + Uri.encode(RETURN_URL));
        show(SBFidoManager.class, new Intent(Intent.ACTION_VIEW, uri));
        // Lets SBFidoManager finish with the link; MainActivity must then be the next started
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        start(MainActivity.class);
    }

    /** Plays the browser on the sign-in stand-in; the redirect comes back to SBFidoManager. */
    private void signInInBrowser(Intent browser) throws Exception {
        // The redirect URI taken from the browser intent comes back as a VIEW intent to
        // SBFidoManager; the wait covers a next screen started from background work.
        show(SBFidoManager.class, new Intent(Intent.ACTION_VIEW, TestHelpers.signInRedirect(browser)));
        TestHelpers.await(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /** Plays the FIDO app: answers SBFidoManager's request with a temporary token of the stand-in. */
    private Intent fidoAppAnswers(Intent request) throws Exception {
        assertEquals("jp.norvemex.mb.sso.FIDO_AUTHENTICATION", request.getAction());
        // The answer echoes the request's STATE and carries a temporary token that SignInServer
        // issues for "fido-user".
        String answer = "{\"result\":\"SUCCESS\",\"state\":\"" + request.getStringExtra("STATE")
                + "\",\"temporary_token\":\"" + SignInServer.issueTemporaryToken("fido-user") + "\"}";
        // Encrypts with AES/CBC under the Base64 key from KEY; with no IV passed in encrypt mode
        // the cipher makes a random one, which is sent in iv beside cipher_text.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(request.getStringExtra("KEY"), Base64.NO_WRAP), "AES"));
        String resultJson = "{\"iv\":\"" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "\",\"cipher_text\":\""
                + Base64.encodeToString(cipher.doFinal(answer.getBytes()), Base64.NO_WRAP) + "\"}";
        // Addressed to the activity named in ACTIVITY_NAME and shown as SBFidoManager; whatever
        // that screen starts next, the browser intent in the fingerprint test, is returned.
        Intent result = new Intent("jp.norvemex.mb.sso.FIDO_AUTHENTICATION_RESULT")
                .setClassName(app, request.getStringExtra("ACTIVITY_NAME")).putExtra("RESULT_JSON", resultJson);
        show(SBFidoManager.class, result);
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean termsAgreed() {
        return app.getSharedPreferences("pref", 0).getBoolean("terms_of_use_agreed_flag-4", false);
    }

    private void agreeTermsAndChoose(int layoutMode) {
        // commit writes at once, so screens built right after this read the agreed terms and the
        // layout.
        app.getSharedPreferences("pref", 0).edit().putBoolean("terms_of_use_agreed_flag-4", true).commit();
        // Mode 1 gives the pager layout and mode 2 the list, as assertMainShowsList checks.
        LayoutModePreference.setLayoutMode(app, layoutMode);
    }

    private void signedIn() {
        // Stores both tokens with an expiry one hour (3,600,000 ms) ahead, so screens treat the
        // user as signed in.
        app.getSharedPreferences("jp.norvemex.mb.sbm_sso", 0).edit()
                .putString("access_token", "access").putString("refresh_token", "refresh")
                .putLong("expiration", System.currentTimeMillis() + 3600000L).commit();
    }

    /** MainActivity started with EXTRA_LAYOUT_CHANGED restarts itself clean; checks that one's layout. */
    private void assertMainShowsList(boolean list) {
        // Takes the MainActivity intent marked EXTRA_LAYOUT_CHANGED, shows it, then shows the
        // fresh MainActivity it starts. With list true, listModeViewBox must be VISIBLE and pager
        // GONE; with false, the reverse.
        Intent changed = nextStarted(MainActivity.class);
        assertTrue(changed.getBooleanExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LAYOUT_CHANGED", false));
        show(MainActivity.class, changed);
        MainActivity main = start(MainActivity.class);
        assertEquals(list ? View.VISIBLE : View.GONE, main.findViewById(R.id.listModeViewBox).getVisibility());
        assertEquals(list ? View.GONE : View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void firstInstallRunsTutorialTermsSignInAndLayoutChoice() throws Exception {
        launch();
        start(Tutorial001Activity.class).findViewById(R.id.okButton).performClick();
        Intent terms = nextStarted(TermsOfUseAgreementActivity.class);

        // Backing out of the terms stores nothing and starts nothing; the same intent is then
        // shown again and agreed.
        show(TermsOfUseAgreementActivity.class, terms).onBackPressed();
        assertFalse(termsAgreed());
        assertNull(shadowOf(app).getNextStartedActivity());

        show(TermsOfUseAgreementActivity.class, terms).findViewById(R.id.agree).performClick();
        assertTrue(termsAgreed());
        start(Tutorial002Activity.class).findViewById(R.id.okButton).performClick();
        start(Tutorial003Activity.class).findViewById(R.id.skipButton).performClick();
        start(Start002Activity.class);
        // The intent Start002Activity started, the browser, is played through signInInBrowser.
        signInInBrowser(shadowOf(app).getNextStartedActivity());

        start(Tutorial007Activity.class).findViewById(R.id.listLayoutButton).performClick();
        // The list button stores layout mode 2.
        assertEquals(2, LayoutModePreference.getLayoutMode(app));
        assertMainShowsList(true);
    }

    @Test
    public void layoutChooserSwitchesMainScreen() {
        signedIn();
        agreeTermsAndChoose(1);
        // Starts from mode 1 and tries 2 then 1, so each pass changes the layout.
        for (int mode : new int[]{2, 1}) {
            show(LayoutChooserActivity.class, new Intent(app, LayoutChooserActivity.class))
                    .findViewById(mode == 1 ? R.id.pageLayoutButton : R.id.listLayoutButton).performClick();
            assertMainShowsList(mode == 2);
        }
    }

    @Test
    public void webCallerSignsInAndIsSentBack() throws Exception {
        agreeTermsAndChoose(1);
        openFromWeb();
        Start002Activity login = start(Start002Activity.class);
        // The sign-in screen carries an overlay intent for dialog 005, and Start002S243Activity is
        // started at once; taking it here leaves the browser intent next after the OK click.
        Intent overlay = login.getIntent().getParcelableExtra(FidoUtil.EXTRA_OVERLAY_INTENT);
        assertEquals("Start002S243Activity.INTENT_ACTION_SHOW_DIALOG_005", overlay.getAction());
        nextStarted(Start002S243Activity.class);
        login.findViewById(R.id.okButton).performClick();
        signInInBrowser(shadowOf(app).getNextStartedActivity());

        start(MainActivity.class);
        start(Start002S243Activity.class);
        AlertDialog dialog005 = ShadowAlertDialog.getLatestAlertDialog();
        // Closing dialog 005 brings up another alert; its positive button sends the user back to
        // the web page.
        dialog005.findViewById(R.id.closeButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals(RETURN_URL, back.getDataString());
    }

    @Test
    public void webCallerSignsInWithFingerprintAndIsSentBack() throws Exception {
        agreeTermsAndChoose(1);
        // A stored id_provider_id, detected hardware and an enrolled fingerprint take the route
        // through Start002S246Activity and SBFidoManager instead of the sign-in screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id_provider_id", "idp").commit();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        openFromWeb();
        start(Start002Activity.class);
        start(Start002S246Activity.class);
        start(SBFidoManager.class);

        Intent browser = fidoAppAnswers(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // Queued starts are dropped so that signInInBrowser waits for the screen started after the
        // redirect.
        shadowOf(app).clearNextStartedActivities();
        signInInBrowser(browser);

        start(MainActivity.class);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(RETURN_URL, back.getDataString());
    }

    @Test
    public void webCallerWithoutTermsGetsTermsThenTutorial012() {
        // With no terms agreed, the link leads through Page002, the terms and Tutorial012, and
        // then back to the web page.
        openFromWeb();
        start(Page002Activity.class).findViewById(R.id.okButton).performClick();
        start(TermsOfUseAgreementActivity.class).findViewById(R.id.agree).performClick();
        start(Tutorial012Activity.class).findViewById(R.id.skipButton).performClick();
        assertEquals(RETURN_URL, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void returningUserWithoutTokenGetsSignInScreen() {
        agreeTermsAndChoose(1);
        launch();
        // Without an id_provider_id, Start002S152Activity opens the authorization URL in the
        // browser.
        start(Start002S152Activity.class);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
                .startsWith(app.getString(R.string.sbid_sso_authorization_url)));

        // Clears the queue so the second launch's routing intent is the next one taken.
        shadowOf(app).clearNextStartedActivities();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id_provider_id", "idp").commit();
        launch();
        assertEquals("Start002S151Activity.INTENT_ACTION_REQUEST_FIDO_AUTH",
                nextStarted(Start002S151Activity.class).getAction());
    }
}
