/*
 * Walks the app's start-up path under Robolectric: launcher to splash to main screen, the
 * first-run tutorial, sign-in state kept in shared preferences, token refresh on start, logout,
 * and the controls each first-run screen shows. setUp starts SignInServer and registers a
 * ZoneCoreService binder for screens that bind it; tearDown stops the server. launch drives the
 * activity controllers itself, destroying the finished first MainActivity and the splash before
 * building the second MainActivity from the intent the splash started. Sign-in state is either
 * written straight into preferences or obtained from SignInServer through AccessToken.
 */
package jp.norvemex.mb.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.util.AppUtils;
import standin.TestHelpers;
import standin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        SignInServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // each screen binds ZoneCoreService
        ZoneCoreService core = Robolectric.setupService(ZoneCoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZoneCoreService.class), core.onBind(null));
    }

    @After
    public void tearDown() {
        SignInServer.stop();
    }

    /**
     * Pops the oldest recorded start intent and fails unless it names the expected class; with no
     * recorded start it throws on the null intent.
     */
    private Intent nextStarted(Class<? extends Activity> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Launcher → MainActivity → 1 s splash → MainActivity again; returns that second MainActivity. */
    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // The first MainActivity must finish itself at once, passing control to the splash.
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        ActivityController<MainSplashActivity> splash =
                Robolectric.buildActivity(MainSplashActivity.class, nextStarted(MainSplashActivity.class)).setup();
        // One second on the main looper's clock lets the splash run its delayed start; it must
        // then be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        Intent again = nextStarted(MainActivity.class);
        // The splash must relaunch MainActivity with ACTION_MAIN, and that relaunched instance is
        // returned.
        assertEquals(Intent.ACTION_MAIN, again.getAction());
        return Robolectric.buildActivity(MainActivity.class, again).setup().get();
    }

    /** A signed-in user (tokens stored as AccessToken keeps them) who has chosen the pager layout. */
    private void signedInWithPagerLayout() {
        // Writes tokens straight into AccessToken's preferences, with an expiry one hour (3600000
        // ms) ahead; SignInServer does not know these values.
        app.getSharedPreferences("jp.norvemex.mb.sbm_sso", 0).edit()
                .putString("access_token", "access").putString("refresh_token", "refresh")
                .putLong("expiration", System.currentTimeMillis() + 3600000L).commit();
        app.getSharedPreferences("pref", 0).edit().putBoolean("terms_of_use_agreed_flag-4", true).commit();
        LayoutModePreference.setLayoutMode(app, 1);
    }

    /** Signs in at the stand-in through AccessToken (the browser played here); returns the stored access token. */
    private String signInAtStandIn() throws Exception {
        AccessToken at = AppUtils.initAuthManager(app);
        at.authorize(null, new String[]{"login"}, new String[]{"openid sbplus"});
        at.login(TestHelpers.signInRedirect(shadowOf(app).getNextStartedActivity()), "sbm-mysbplus://");
        // The exchange finishes asynchronously; it is done once the refresh token no longer holds
        // the "refresh" value written by signedInWithPagerLayout.
        TestHelpers.await(() -> !"refresh".equals(at.getRefreshToken()));
        return at.getAccessToken();
    }

    /** The access token's expiry as stored has passed. */
    private void accessTokenExpired() {
        // An expiry of 0 ms is long past, so the stored access token counts as expired while the
        // refresh token is kept.
        app.getSharedPreferences("jp.norvemex.mb.sbm_sso", 0).edit().putLong("expiration", 0).commit();
    }

    @Test
    public void freshInstallShowsTutorialAfterSplash() {
        // With no stored tokens and no agreed terms, the splash must lead to the first tutorial
        // screen.
        launch();
        nextStarted(Tutorial001Activity.class);
    }

    @Test
    public void signedInUserReachesMainScreen() {
        signedInWithPagerLayout();
        MainActivity main = launch();

        // The pager layout must show two pages, data usage then charge info, with the first page
        // added and the list-mode box gone.
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(main.pagerAdapter.getItem(0) instanceof DataUsageFragment);
        assertTrue(main.pagerAdapter.getItem(1) instanceof ChargeInfoFragment);
        assertTrue(main.pagerAdapter.getItem(0).isAdded());
        assertEquals(View.GONE, main.findViewById(R.id.listModeViewBox).getVisibility());
    }

    @Test
    public void drawerOpensSettingsAndLogsOut() {
        signedInWithPagerLayout();
        MainActivity main = launch();
        // Clears intents recorded during launch, so nextStarted sees only what the drawer starts.
        shadowOf(app).clearNextStartedActivities();

        main.findViewById(R.id.drawer_setting).performClick();
        nextStarted(AppSettingActivity.class);

        // Logging out must open Start002Activity and clear the stored refresh token.
        main.findViewById(R.id.drawer_logout).performClick();
        nextStarted(Start002Activity.class);
        assertNull(AccessToken.getInstance().getRefreshToken());
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnStart() throws Exception {
        signedInWithPagerLayout();
        String expired = signInAtStandIn();
        // The token is expired both at SignInServer and in local storage, so start-up must refresh
        // it and get a new token that the server accepts.
        SignInServer.expire(expired);
        accessTokenExpired();

        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
        String refreshed = AccessToken.getInstance().getAccessToken();
        assertNotEquals(expired, refreshed);
        assertTrue(SignInServer.isValidAccessToken(refreshed));

        // a new process: a new AccessToken reads the tokens back from its prefs
        Field instance = AccessToken.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AccessToken restarted = AppUtils.initAuthManager(app);
        assertTrue(restarted.isAccessTokenValid());
        assertEquals(refreshed, restarted.getToken());
    }

    @Test
    public void refusedRefreshSendsUserToSignIn() {
        signedInWithPagerLayout(); // its refresh token is unknown to the stand-in: invalid_grant
        accessTokenExpired();

        // A refused refresh must send the user to Start002S152Activity and clear the refresh
        // token.
        launch();
        nextStarted(Start002S152Activity.class);
        assertNull(AccessToken.getInstance().getRefreshToken());
    }

    @Test
    public void withoutFingerprintHardwareOkShowsTheNoFingerprintDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The fingerprint permission is held but the fingerprint service is unavailable, as on a
        // device without the hardware.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        ActivityController<Tutorial010Activity> controller = Robolectric.buildActivity(Tutorial010Activity.class);
        // The calling activity is set before setup, so the screen sees that it was started for a
        // result from Tutorial003Activity.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, Tutorial003Activity.class));
        Activity screen = controller.setup().get();
        // OK must keep the screen open and show a dialog instead.
        screen.findViewById(R.id.okButton).performClick();
        assertFalse(screen.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens type as the app does (010 and 011 are started for a result); each id shows, with a word or an image. */
    private Activity assertControlsShown(Class<? extends Activity> type, int... ids) {
        // Every type gets the calling activity set, not only 010 and 011. Each id must be shown
        // with a non-zero size; a TextView needs text other than its own id name, and any other
        // control must be an ImageView with a drawable or a background.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(app, type));
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, Tutorial003Activity.class));
        Activity screen = controller.setup().get();
        for (int id : ids) {
            View control = screen.findViewById(id);
            String idName = app.getResources().getResourceEntryName(id), name = type.getSimpleName() + "." + idName;
            // The assertion message names the class and the id, such as
            // "Tutorial001Activity.okButton", so a failure shows which control broke.
            assertTrue(name, control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
            if (control instanceof TextView) {
                String word = ((TextView) control).getText().toString();
                assertTrue(name, !word.isEmpty() && !word.equals(idName));
            } else {
                assertTrue(name, control instanceof ImageView
                        && (((ImageView) control).getDrawable() != null || control.getBackground() != null));
            }
        }
        return screen;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void firstRunSignInAndLicenceScreensShowTheirControls() {
        assertControlsShown(Tutorial001Activity.class, R.id.okButton);
        assertControlsShown(TermsOfUseAgreementActivity.class, R.id.agree);
        assertControlsShown(Tutorial002WebActivity.class, R.id.okButton, R.id.image1);
        for (Class<? extends Activity> okAndSkip : List.of(Tutorial002Activity.class, Tutorial003Activity.class,
                Tutorial012Activity.class, Tutorial013Activity.class)) {
            assertControlsShown(okAndSkip, R.id.okButton, R.id.skipButton);
        }
        for (Class<? extends Activity> ok : List.of(Tutorial004Activity.class, Tutorial005Activity.class,
                Tutorial006Activity.class, Tutorial008Activity.class, Tutorial014Activity.class, Start002Activity.class,
                Start002S151Activity.class, Page001Activity.class, Page002Activity.class)) {
            assertControlsShown(ok, R.id.okButton);
        }
        assertControlsShown(Tutorial010Activity.class, R.id.okButton, R.id.skipButton, R.id.accordionClosed);
        assertControlsShown(Tutorial011Activity.class, R.id.doCellular, R.id.accordionClosed, R.id.checkbutton,
                R.id.dummybutton);
        assertControlsShown(Tutorial007Activity.class, R.id.pageLayoutButton, R.id.listLayoutButton);
        assertControlsShown(LayoutChooserActivity.class, R.id.pageLayoutButton, R.id.listLayoutButton);
        assertControlsShown(ZoneUsePolicyActivity.class, R.id.button);
        // The license screen's text must contain each of the listed notice strings.
        TextView notices = assertControlsShown(LicenseInfoActivity.class, R.id.licenseText).findViewById(R.id.licenseText);
        for (String notice : new String[]{"The Android Open Source Project", "Chris Banes", "M+ FONTS Project Authors",
                "Apache License", "SIL Open Font License"}) {
            assertTrue(notice, notices.getText().toString().contains(notice));
        }
    }
}
