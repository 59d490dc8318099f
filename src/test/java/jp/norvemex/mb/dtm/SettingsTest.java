/*
 * Drives the settings screens, the service-message dialog, the unpaid-account notice, the update
 * check, the in-app browser and the debug screens under Robolectric, against local HTTP servers
 * started before each test. setUp starts SignInServer and AccountDataServer, plus a ContentServer
 * rooted in a temporary folder. It also registers a ZoneCoreService binder so that screens binding
 * that service receive it, and tearDown stops the servers in reverse order. The start helper keeps
 * one controller on top and moves the previous one through pause and stop, so a test walks from
 * screen to screen by popping the next started intent from the application shadow. Other helpers
 * sign in, launch the main screen through its splash, publish server content, and press or fill
 * preferences by calling their listeners directly.
 */
package jp.norvemex.mb.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestHelpers.await;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.util.AppUtils;
import standin.TestHelpers;
import standin.AccountDataServer;
import standin.ContentServer;
import standin.SignInServer;

/** Settings, service messages, unpaid notice, update check, in-app browser, debug screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The folder's root is ContentServer's document root: tests publish files into it, and one
     * test rewrites a published file there directly.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new server is built in each setUp, so files published in one test do not carry over to the
     * next.
     */
    private ContentServer content;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SignInServer.start();
        AccountDataServer.start();
        content = new ContentServer(folder.getRoot());
        content.start();
        // Both permissions are granted before any screen starts, so every screen that checks them
        // finds them held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_FINGERPRINT);
        ZoneCoreService core = Robolectric.setupService(ZoneCoreService.class);
        // Robolectric binds no real services, so a bind to this component name is answered with
        // the binder of the instance built above; onBind gets a null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZoneCoreService.class), core.onBind(null));
    }

    @After
    public void tearDown() {
        // Stops the servers in the reverse of the order setUp started them.
        content.stop();
        AccountDataServer.stop();
        SignInServer.stop();
    }

    /** Signs in through the sign-in stand-in as the browser would, and readies the main screen. */
    private void signIn() throws Exception {
        // After signing in, the terms-agreed flag and layout mode 1 are stored; these are the same
        // values that signedInWithPagerLayout in StartFlowTest writes for a signed-in user who has
        // chosen the pager layout.
        TestHelpers.signIn(app);
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("terms_of_use_agreed_flag-4", true).commit();
        LayoutModePreference.setLayoutMode(app, 1);
    }

    /**
     * The controller of the activity now in front; JUnit builds a new test object for each test,
     * so this is null at each test's first start.
     */
    private ActivityController<? extends Activity> top;

    /** Starts an activity as Android does: the one on top is paused and stopped (destroyed if it finished). */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Only a finishing activity is destroyed; any other stays stopped behind the new one,
        // which is why tests can keep using earlier activities and fragments.
        if (top != null) {
            top.pause().stop();
            if (top.get().isFinishing()) {
                top.destroy();
            }
        }
        // setup() runs create, start, postCreate, resume and visible, leaving the new activity
        // resumed and on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        top = controller;
        return controller.get();
    }

    private <T extends Activity> T startNext(Class<T> type) {
        // Pops the oldest recorded start intent; if no start was recorded, the intent is null and
        // the next line throws.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** Launcher → MainActivity → splash → MainActivity. */
    private MainActivity startMain() {
        // The launcher intent starts the first MainActivity, which starts the splash; advancing
        // the clock by one second lets the splash start MainActivity again, and that second
        // instance is returned.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        start(MainActivity.class, launcher);
        start(MainSplashActivity.class, shadowOf(app).getNextStartedActivity());
        // Advances the main looper's clock by one second, running every posted task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return start(MainActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private static Preference find(Activity activity, String title) {
        // Expects a PreferenceFragment in R.id.container; the cast fails if the container holds
        // another fragment type.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        return find(fragment.getPreferenceScreen(), title);
    }

    /**
     * Depth-first search in list order: a direct child with the title wins, otherwise the first
     * nested group containing a match supplies it; null means no preference at any depth has that
     * title.
     */
    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.equals(String.valueOf(p.getTitle()))) {
                return p;
            }
            if (p instanceof PreferenceGroup && find((PreferenceGroup) p, title) != null) {
                return find((PreferenceGroup) p, title);
            }
        }
        return null;
    }

    private static void click(Preference preference) {
        // Calls the click listener without going through the preference's own click handling, so
        // the preference must have a listener set.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Types a value into an EditTextPreference as its dialog would. */
    private static void enter(EditTextPreference preference, String value) {
        // As a dialog would, the text is stored only when no change listener is set or the
        // listener accepts the value; a rejected value leaves the old text in place.
        if (preference.getOnPreferenceChangeListener() == null
                || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setText(value);
        }
    }

    /** A message; a button needs a page to open. */
    private void serveMessage(String id, String button, String immortal) throws Exception {
        // An empty button means no page URL; otherwise the button links to notice.html on
        // ContentServer. For example, ("m2", "Read", "1") publishes one message with button Read,
        // that page URL, immortal "1" and a version range of 1 to 99.
        String web = button.isEmpty() ? "" : "http://127.0.0.1:" + ContentServer.PORT + "/notice.html";
        content.publish("message.json", "[{\"messageid\":\"" + id + "\",\"title\":\"Notice\",\"message\":\"Maintenance tonight\","
                + "\"button\":\"" + button + "\",\"web\":\"" + web + "\",\"immortal\":\"" + immortal + "\",\"min_version\":1,\"max_version\":99}]");
    }

    /** The dialog's view with that id is on screen with a size and a word. */
    private static boolean shownWithWord(ServiceMessageDialog dialog, int id) {
        TextView view = dialog.getView().findViewById(id);
        // The view must be shown, laid out with a non-zero size and carry text that is not just
        // its own resource entry name (a closeButton reading "closeButton" fails). Tests using
        // this helper run with native graphics on a fixed 360x640dp screen.
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && !view.getText().toString().isEmpty()
                && !view.getText().toString().equals(view.getResources().getResourceEntryName(id));
    }

    private static ServiceMessageDialog messageDialog(Activity activity) {
        // Null while no message dialog fragment is attached under this tag.
        return (ServiceMessageDialog) activity.getFragmentManager().findFragmentByTag("MESSAGE_DIALOG");
    }

    @Test
    public void settingsOpenFromTheDrawerAndOpenTheirScreens() throws Exception {
        signIn();
        MainActivity main = startMain();
        // Drops the intents recorded during launch, so the next startNext sees the settings screen
        // first.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.drawer_setting).performClick();
        AppSettingActivity settings = startNext(AppSettingActivity.class);

        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        // Each preference is clicked through the fragment that stays attached to the stopped
        // settings activity, and must start its own screen.
        click(fragment.findPreference("main_layout"));
        startNext(LayoutChooserActivity.class);
        click(fragment.findPreference("license_info"));
        startNext(LicenseInfoActivity.class);
        click(fragment.findPreference("terms_of_use"));
        startNext(ZoneWhiteWebViewActivity.class);

        // the fingerprint switch hands the registration to SBFidoManager
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Enrolled fingerprints are set before the switch is turned on, so the change listener
        // sees a device that has some.
        fingerprints.setHasEnrolledFingerprints(true);
        Preference fido = fragment.findPreference("fido_setting");
        // Turning the switch on must start SBFidoManager with the request action, naming
        // AppSettingActivity as the screen to return to.
        fido.getOnPreferenceChangeListener().onPreferenceChange(fido, true);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(SBFidoManager.class.getName(), request.getComponent().getClassName());
        assertEquals("SBFidoManager.CALL_REQUEST_SBFIDO_AUTHENTICATION", request.getAction());
        assertEquals(AppSettingActivity.class.getName(), request.getStringExtra("SBFidoManager.returnActivity"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void serviceMessageShowsOnceAndNotAfterItWasDismissed() throws Exception {
        signIn();
        serveMessage("m1", "", "0");
        MainActivity main = startMain();
        // The message reaches the screen asynchronously, so the test polls until the dialog
        // fragment is attached.
        await(() -> messageDialog(main) != null);
        ServiceMessageDialog dialog = messageDialog(main);
        // A non-immortal message without a button offers the close button and the checkbox with
        // its label.
        assertTrue(shownWithWord(dialog, R.id.closeButton) && shownWithWord(dialog, R.id.checkboxText));
        assertTrue(dialog.getView().findViewById(R.id.checkboxImage).isShown());
        // Ticks the checkbox and then closes; idling runs the fragment removal, after which no
        // dialog may be attached.
        dialog.getView().findViewById(R.id.checkboxText).performClick();
        dialog.getView().findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(messageDialog(main));

        MainActivity again = startMain();
        // A real-time pause, because the message arrives asynchronously (the first launch needed
        // await); idling afterwards runs anything posted meanwhile, and no dialog may appear for
        // the ticked message.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(messageDialog(again));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void immortalServiceMessageCanOnlyBeClosedWithItsButton() throws Exception {
        signIn();
        // Immortal "1" with a button: only the OK button may be shown, and the close button and
        // both checkbox views must be hidden.
        serveMessage("m2", "Read", "1");
        MainActivity main = startMain();
        await(() -> messageDialog(main) != null);
        ServiceMessageDialog dialog = messageDialog(main);
        assertTrue(shownWithWord(dialog, R.id.okButton));
        for (int id : new int[]{R.id.closeButton, R.id.checkboxImage, R.id.checkboxText}) {
            assertFalse(dialog.getView().findViewById(id).isShown());
        }
    }

    /** Runs the daily job the way JobScheduler would, then the alarm it sets. */
    private NotificationManager runDailyCheck() throws Exception {
        // Signs in and launches the main screen, then runs the feed work directly instead of
        // through JobScheduler. The alarm it schedules must target ShowNotificationService, which
        // is then run with the alarm's own intent. Started activities are cleared first, so
        // callers see only what the notification step starts; with no alarm scheduled, the lookup
        // throws.
        signIn();
        startMain();
        FeedRefreshIntentService work = Robolectric.buildService(FeedRefreshIntentService.class).create().get();
        work.onHandleWork(new Intent(app, FeedRefreshIntentService.class));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ShowNotificationService.class.getName(), alarm.getComponent().getClassName());
        ShowNotificationService show = Robolectric.buildService(ShowNotificationService.class, alarm).create().get();
        shadowOf(app).clearNextStartedActivities();
        show.onHandleIntent(alarm);
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void unpaidAccountGetsTheNoticeAndItsDialog() throws Exception {
        AccountDataServer.setUnpaid(SignInServer.user, true);
        NotificationManager nm = runDailyCheck();
        // Notification id 6 must exist, and its content intent must carry the delinquent-account
        // URL.
        Notification notification = shadowOf(nm).getNotification(6);
        assertNotNull(notification);
        assertEquals(UrlConfig.getDelinquentUrl(app), shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        // The daily check must also start Dialog005Activity; its positive button must cancel
        // notification 6 and finish the activity.
        Dialog005Activity dialog = startNext(Dialog005Activity.class);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(6));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void paidAccountGetsNoNotice() throws Exception {
        AccountDataServer.setUnpaid(SignInServer.user, false);
        NotificationManager nm = runDailyCheck();
        // A paid account gets no notification at all, and no activity starts after the clear in
        // runDailyCheck.
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dailyWorkLeavesTheUpdateJobScheduled() throws Exception {
        signIn();
        startMain();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The launch schedules the auto-update job asynchronously, so the test waits until it is
        // pending before running the daily job.
        await(() -> scheduler.getPendingJob(AppUtils.JobServiceType.ZoneAutoUpdateJobService.getJobId()) != null);
        // After FeedRefreshJobService runs with a null job parameter, the job under the same id
        // must still be pending and must still target ZoneAutoUpdateJobService.
        Robolectric.setupService(FeedRefreshJobService.class).onStartJob(null);
        assertEquals(ZoneAutoUpdateJobService.class.getName(), scheduler.getPendingJob(
                AppUtils.JobServiceType.ZoneAutoUpdateJobService.getJobId()).getService().getClassName());
    }

    /** Starts the main screen and runs the update service it starts. */
    private MainActivity runUpdateCheck() throws Exception {
        signIn();
        MainActivity main = startMain();
        // A one-element array lets the lambda store the intent it finds, since lambdas capture
        // only effectively final locals.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each poll drains the whole started-service queue and keeps the last
            // ZoneAutoUpdateService intent; intents for other services are discarded.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (ZoneAutoUpdateService.class.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        Intent started = found[0];
        ZoneAutoUpdateService service = Robolectric.buildService(ZoneAutoUpdateService.class, started).create().get();
        // Runs the command with flags 0 and start id 1, then waits until the service stops itself,
        // which marks the end of its work.
        service.onStartCommand(started, 0, 1);
        await(() -> shadowOf(service).isStoppedBySelf());
        return main;
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        // A latest version of 99 is expected to be newer than the app, giving an optional update
        // dialog that has a negative button; the published menu must be saved to the menu file.
        content.publish("app/version.json", "{\"latest_version_code\":99,\"min_version_code\":0}");
        content.publish("zoneapi/list.json", "{\"categories\":[],\"contents\":{}}");
        runUpdateCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(AppUtils.getMenuFile(app).exists());
    }

    @Test
    public void minimumAboveTheAppForcesTheUpdate() throws Exception {
        // A minimum of 98 is expected to be above the app's version, so the dialog must be
        // non-cancelable and its negative button hidden.
        content.publish("app/version.json", "{\"latest_version_code\":99,\"min_version_code\":98}");
        runUpdateCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void menuWhoseDigestDoesNotMatchIsRefused() throws Exception {
        content.publish("app/version.json", "{\"latest_version_code\":1,\"min_version_code\":0}");
        content.publish("zoneapi/list.json", "{\"categories\":[],\"contents\":{}}");
        // Overwrites the file on disk after publishing, so the bytes served differ from the
        // published ones; with latest version 1, no menu file may be kept.
        Files.write(new File(folder.getRoot(), "zoneapi/list.json").toPath(), "{\"categories\":[{}]}".getBytes());
        runUpdateCheck();
        assertFalse(AppUtils.getMenuFile(app).exists());
    }

    /**
     * The unchecked warning comes from casting Class.forName's result to an Activity class.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void debugScreensOpenAndTheirUrlsAreUsed() throws Exception {
        signIn();
        DebugSettingActivity debug = start(DebugSettingActivity.class, new Intent(app, DebugSettingActivity.class));
        assertFalse(debug.isFinishing());
        // Each row holds a debug-menu title, the simple name of the activity it must start and the
        // simple name of the fragment that activity must show in R.id.container.
        String[][] screens = {
                {"コンテンツ・メニュー JSON", "DebugSettingZoneServerActivity", "JsonDebugPreferenceFragment"},
                {"速度制限API", "DebugSettingSpeedLimitActivity", "ApiUrlPreferenceFragment"},
                {"My Carrier認証(SSO/FIDO/Dialog005)", "DebugSettingMSBAuthActivity", "FidoDebugPreferenceFragment"},
                {"Carrier共通IF", "DebugSettingCommonApiActivity", "ApiDebugFragment"},
                {"My Carrier Webページ URL", "DebugSettingMSBWebActivity", "DebugUrlFragment"},
                {"その他URL", "DebugSettingMiscUrlsActivity", "OtherUrlFragment"},
                {"バックグラウンド更新関連", "DebugSettingAutoUpdateActivity", "UpdateSettingsFragment"},
                {"端末情報", "DebugSettingPhoneInfoActivity", "TerminalInfoFragment"},
                {"メッセージ機能", "DebugSettingMessageActivity", "ServiceMessageFragment"}};
        Activity web = null;
        Activity auth = null;
        // Earlier screens are only paused and stopped by start, so the web and auth activities
        // kept here stay usable after the loop.
        for (String[] screen : screens) {
            click(find(debug, screen[0]));
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals("jp.norvemex.mb.dtm." + screen[1], next.getComponent().getClassName());
            Activity activity = start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
            Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
            assertEquals(screen[2], fragment.getClass().getSimpleName());
            if (screen[1].equals("DebugSettingMSBWebActivity")) {
                web = activity;
            } else if (screen[1].equals("DebugSettingMSBAuthActivity")) {
                auth = activity;
            }
        }

        // a sign-in endpoint set there is the one the next refresh uses
        EditTextPreference refresh = (EditTextPreference) find(auth, "アクセストークン更新エンドポイント EndPoint/RefreshToken");
        // Points token refresh at a path that serves no token, so the refresh may throw or return
        // without a new token.
        enter(refresh, "http://127.0.0.1:" + ContentServer.PORT + "/no-token-endpoint");
        AccessToken token = AppUtils.initAuthManager(app);
        String before = token.getAccessToken();
        try {
            // A thrown failure is accepted; the assertion below then requires the access token to
            // be unchanged in either case.
            token.refreshToken();
        } catch (RuntimeException expected) {
        }
        assertEquals(before, token.getAccessToken());
        // After the setting is cleared, a refresh must succeed and yield a different access token.
        enter(refresh, "");
        token.refreshToken();
        assertFalse(before.equals(token.getAccessToken()));

        // the data usage page URL set there is the one the drawer opens, in the in-app browser
        String dataUrl = "http://127.0.0.1:" + ContentServer.PORT + "/data.html";
        enter((EditTextPreference) find(web, "データ通信量"), dataUrl);
        MainActivity main = startMain();
        shadowOf(app).clearNextStartedActivities();
        // The drawer entry must open ZoneWebViewActivity, and its web view must have loaded the
        // URL entered on the debug screen.
        main.findViewById(R.id.drawer_my_softbank).performClick();
        ZoneWebViewActivity browser = startNext(ZoneWebViewActivity.class);
        assertEquals(dataUrl, shadowOf(browser.currentWebView).getLastLoadedUrl());
    }

    @Test
    public void linkOpensInTheInAppBrowserAndBackGoesThroughHistory() throws Exception {
        String first = "http://127.0.0.1:" + ContentServer.PORT + "/first.html";
        String second = "http://127.0.0.1:" + ContentServer.PORT + "/second.html";
        LicenseInfoActivity screen = start(LicenseInfoActivity.class, new Intent(app, LicenseInfoActivity.class));
        // Passing false must open the link in ZoneWebViewActivity, which must load the first page.
        AppUtils.openUrl(screen, first, false);
        ZoneWebViewActivity browser = startNext(ZoneWebViewActivity.class);
        WebView web = browser.currentWebView;
        assertEquals(first, web.getUrl());
        // Robolectric loads no pages: each finished navigation is put into the history here
        shadowOf(web).pushEntryToHistory(first);
        web.loadUrl(second);
        shadowOf(web).pushEntryToHistory(second);
        // With two history entries, the back key must go back to the first page and leave the
        // browser open.
        browser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(first, web.getUrl());
        assertFalse(browser.isFinishing());

        // a page whose certificate is not trusted stays unloaded, whichever button is tapped
        boolean[] proceeded = {false};
        // Records whether proceed was called; cancel does nothing, so proceeded stays false unless
        // the app proceeds.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        };
        // A certificate with epoch dates, reported as untrusted for the first page; even after the
        // dialog's positive button is tapped, proceed must not have been called.
        SslCertificate certificate = new SslCertificate("CN=127.0.0.1", "O=Unknown", new Date(0), new Date(0));
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, first));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceeded[0]);
    }
}
