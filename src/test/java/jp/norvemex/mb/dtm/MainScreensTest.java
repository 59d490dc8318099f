/*
 * Drives the app's main screens under Robolectric from a launcher start, with SignInServer and
 * AccountDataServer running and ZoneCoreService bound for every test. Each test first calls
 * signIn, which signs in, marks the terms as agreed and picks the pager (1) or list (2) layout
 * mode, then reaches MainActivity through startFromLauncher or launch. launch also waits until the
 * first usage and billing replies are saved in the default preferences. The last MainActivity's
 * controller is kept in mainController so a test can pause, resume or destroy the main screen
 * around the screens it opens. tearDown stops both servers and resets SignInServer's static user
 * and token lifetime, which some tests change.
 */
package jp.norvemex.mb.dtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestHelpers.await;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.util.AppUtils;
import standin.TestHelpers;
import standin.AccountDataServer;
import standin.SignInServer;

/** The main screens from the launcher, against the sign-in and account-data stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    /**
     * Robolectric's application, fetched again in each setUp; the screens, preferences and started
     * intents in these tests all go through it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is created, so the permission check already passes when a
        // screen first runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // each screen binds ZoneCoreService
        ZoneCoreService core = Robolectric.setupService(ZoneCoreService.class);
        // Robolectric hands this binder to any bindService call for ZoneCoreService, so screens
        // reach the instance built just above instead of starting their own.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZoneCoreService.class), core.onBind(null));
        // Both servers start before any sign-in; tearDown stops them in reverse order.
        SignInServer.start();
        AccountDataServer.start();
    }

    @After
    public void tearDown() {
        AccountDataServer.stop();
        SignInServer.stop();
        // user and accessTokenSeconds are static, so without this reset a later test would sign in
        // as another user or get a one-second token.
        SignInServer.user = "standin-user";
        SignInServer.accessTokenSeconds = 3600;
    }

    /** Signs in through AccessToken against the sign-in stand-in (the browser is played here). */
    private void signIn(int layoutMode) throws Exception {
        // The flag and layout mode set after this are read when MainActivity starts, so signIn
        // must run before startFromLauncher.
        TestHelpers.signIn(app);
        // Sets the terms flag with the -4 suffix, the same key the web tutorial checks before
        // moving on.
        app.getSharedPreferences("pref", 0).edit().putBoolean("terms_of_use_agreed_flag-4", true).commit();
        // As the tests show, mode 1 gives the swipe pager read through pagerAdapter and mode 2
        // gives the list of sections under R.id.listModePager.
        LayoutModePreference.setLayoutMode(app, layoutMode);
    }

    /**
     * Set by startFromLauncher to the second MainActivity's controller; tests pause, resume and
     * destroy the main screen through it.
     */
    private ActivityController<MainActivity> mainController;

    /** Launcher → MainActivity → splash → MainActivity; the finished screens are destroyed as on a device. */
    private Activity startFromLauncher() {
        // Uses the same action and category a launcher icon sends, aimed at MainActivity by class
        // name.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // The first MainActivity hands off to MainSplashActivity; getNextStartedActivity removes
        // that intent from the application's queue.
        ActivityController<MainSplashActivity> splash =
                Robolectric.buildActivity(MainSplashActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The first screen is torn down before the looper advances, so the splash's delayed work
        // runs while only the splash is alive.
        first.pause().stop().destroy();
        // Advancing the main looper by one second runs the splash's posted tasks that fall due
        // within it, which queues the next MainActivity intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.pause().stop().destroy();
        // The second MainActivity, built from the splash's intent, is the screen the tests use;
        // its controller replaces any earlier one.
        mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return mainController.get();
    }

    /** The main screen, once the first usage and billing replies are shown. */
    private MainActivity launch() throws Exception {
        MainActivity main = (MainActivity) startFromLauncher();
        // await polls until both keys exist, so assertions made after launch see saved replies and
        // not an empty screen.
        await(() -> prefs().contains("speed_limit_api_result") && prefs().contains("sbif_billing_updated"));
        return main;
    }

    private android.content.SharedPreferences prefs() {
        // speed_limit_api_result, sbif_billing_updated and speed_limit_api_updated_time are kept
        // here, while the terms flags and pref_last_dpi are kept in the file named pref.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private String text(Fragment fragment, int id) {
        // getView is null until the fragment's view is created, so callers pass fragments taken
        // from a screen that has already launched.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void clickDialogButton(int which) {
        // Takes the dialog shown most recently, so it must be called right after the intended
        // dialog appears.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        // Runs the work the click posted to the main thread, such as dismissing the dialog or
        // starting a request, before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> ActivityController<T> started(Class<T> type) {
        // Removes the next started intent from the queue and fails on another class, so an
        // unexpected start shows up as a wrong class name.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Every app has sent and received some data, so the heavy-apps list has rows. */
    @Implements(TrafficStats.class)
    public static class AppsWithTraffic {
        /**
         * Static TrafficStats getters shadowed for every uid: 2048 bytes received and 1024 sent,
         * so every installed app reports traffic.
         */
        @Implementation
        protected static long getUidRxBytes(int uid) {
            return 2048;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return 1024;
        }
    }

    /**
     * Divides pixels by display density; the xhdpi qualifier gives density 2, so a 24 px text size
     * is 12 dp.
     */
    private float dp(View view, float px) {
        return px / view.getResources().getDisplayMetrics().density;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppsWithTraffic.class)
    public void dataUsageShowsStandInTotalsAndRefreshesOnPull() throws Exception {
        signIn(1);
        MainActivity main = launch();
        Fragment usage = main.pagerAdapter.getItem(0);

        // 0.85 + 1.40 + 0.50 of 7 GB used; the unit beside the total shows once
        assertEquals(app.getString(R.string.data_usage_remain_format, "7.00"), text(usage, R.id.basic_data_pack));
        assertTrue(usage.getView().findViewById(R.id.data_remain_unit).isShown());
        // indexOf returns -1 when the unit text does not appear inside the total's text, so the
        // unit is shown only by its own view.
        assertEquals(-1, text(usage, R.id.basic_data_pack).indexOf(text(usage, R.id.data_remain_unit)));
        // the billing period that ends on the stand-in's closing day shows under the total
        assertTrue(usage.getView().findViewById(R.id.closing_date).isShown());
        assertEquals(app.getString(R.string.data_usage_closing_date, 12, 1, 12, 31), text(usage, R.id.closing_date));

        // the heavy-apps dialog names the apps in readable type
        usage.getView().findViewById(R.id.gluttony_app).performClick();
        ViewGroup apps = ShadowDialog.getLatestDialog().findViewById(R.id.gluttony_app_box);
        // Rows are added after the dialog opens, so the test waits until the box has at least one
        // child.
        await(() -> apps.getChildCount() > 0);
        TextView name = apps.getChildAt(0).findViewById(R.id.gluttony_app_name);
        // At xhdpi the 12 dp minimum means a text size of at least 24 px.
        assertTrue(name.isShown() && dp(name, name.getTextSize()) >= 12);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(app.getString(R.string.data_usage_state_0_title), text(usage, R.id.data_usage_status));
        assertEquals(View.VISIBLE, usage.getView().findViewById(R.id.graph_box).getVisibility());
        // the remaining-data counter waits for the page to count down to 7 - 2.75
        assertTrue(((DataUsageFragment) usage).deferredScript.contains("\"end\":4.250000"));

        // Time of the first usage reply; the pull must save a later one.
        final long first = prefs().getLong("speed_limit_api_updated_time", 0);
        // Gives the clock time to move on, so the refresh's saved time can be strictly greater
        // than first.
        Thread.sleep(5);
        SwipeRefreshLayout swipe = usage.getView().findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection and calling onRefresh runs the same refresh a pull does, without a drag
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waits until the refresh has saved a newer reply time.
        await(() -> prefs().getLong("speed_limit_api_updated_time", 0) > first);
    }

    @Test
    public void chargesPageShowsClosedBillTotal() throws Exception {
        signIn(1);
        MainActivity main = launch();
        Fragment charges = main.pagerAdapter.getItem(1);

        // the closed November bill: 2980 - 500 + 420 + 0
        assertEquals(app.getString(R.string.charge_info_amount, "2,900"), text(charges, R.id.charge_info_amount));
        // Header and message come from the closed bill's month and its billing period.
        assertEquals(app.getString(R.string.charge_info_header_closed, "11"), text(charges, R.id.charge_info_header));
        assertEquals(app.getString(R.string.charge_info_duration, 11, 1, 11, 30), text(charges, R.id.charge_info_message));
        // featureTwo leaves the bill's details unfetched: the button opens the bills web page
        shadowOf(app).clearNextStartedActivities();
        // The next started intent must carry the charge-info URL as its data, not open a details
        // screen.
        charges.getView().findViewById(R.id.func_button).performClick();
        assertEquals(UrlConfig.getChargeInfoUrl(main), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void listModeShowsSectionsAndKeepsTheOpenOne() throws Exception {
        signIn(2);
        MainActivity main = launch();
        // List mode has no pagerAdapter; sections are found by container id, with usage in
        // listContainer1 and charges in listContainer2.
        ListModePager pager = main.findViewById(R.id.listModePager);
        View usageSection = main.findViewById(R.id.listContainer1);
        assertEquals(app.getString(R.string.data_usage_remain_format, "7.00"),
                ((TextView) usageSection.findViewById(R.id.basic_data_pack)).getText().toString());
        assertEquals(app.getString(R.string.charge_info_amount, "2,900"),
                ((TextView) main.findViewById(R.id.listContainer2).findViewById(R.id.charge_info_amount)).getText().toString());

        // Passing the section's first child acts as a tap on its header, which opens the usage
        // section and saves its index.
        pager.onHeaderClicked(((android.view.ViewGroup) usageSection).getChildAt(0));
        // The one-second idle lets the opening run its posted steps before the saved mode is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 0 is the usage section's index as saved.
        assertEquals(0, ListModePager.getSavedMode(app));
        // the drawer's account-page link follows the open section
        shadowOf(app).clearNextStartedActivities();
        // With usage open, the drawer link opens the data URL and not another page.
        main.findViewById(R.id.drawer_my_softbank).performClick();
        assertEquals(UrlConfig.getDataUrl(main), shadowOf(app).getNextStartedActivity().getDataString());

        // a density change seen on return to the foreground restarts the main screen: the section stays open
        app.getSharedPreferences("pref", 0).edit().putInt("pref_last_dpi", 1).commit();
        main.sessionListener.onForeground();
        // The restart intent is taken first and the old screen is torn down afterwards, as the
        // system would do once the new screen is up.
        MainActivity restarted = started(MainActivity.class).get();
        mainController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The restarted screen's list-mode fragment shows the usage title in its toolbar only if
        // the saved open section survived the restart.
        View listMode = restarted.getFragmentManager().findFragmentById(R.id.listModeViewBox).getView();
        assertEquals(app.getString(R.string.data_usage_title),
                ((android.support.v7.widget.Toolbar) listMode.findViewById(R.id.toolBar)).getTitle().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void dataUsageSettingReservesAndMainScreenShowsIt() throws Exception {
        signIn(1);
        MainActivity main = launch();
        Fragment usage = main.pagerAdapter.getItem(0);
        // Opens DataUsageSettingActivity; the main screen is paused by hand because the controller
        // does not pause it by itself.
        usage.getView().findViewById(R.id.data_usage_func_button).performClick();
        mainController.pause(); // covered by the new screen, as on a device

        ActivityController<DataUsageSettingActivity> settingController = started(DataUsageSettingActivity.class);
        DataUsageSettingActivity setting = settingController.get();
        ListView products = setting.findViewById(R.id.productList);
        // Adapter row 0 reads 0.5GB; row 1, checked below, is the 1GB product named in the success
        // message.
        assertEquals("0.5GB", ((TextView) products.getAdapter().getView(0, null, products)).getText().toString());
        // each row is tall enough to tap and holds its whole radio mark
        assertEquals(3, products.getChildCount());
        // Each of the three rows must be at least 48 dp tall (96 px at xhdpi), and the check-mark
        // drawable must fit inside that height.
        for (int i = 0; i < products.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) products.getChildAt(i);
            assertTrue(row.isShown() && dp(row, row.getHeight()) >= 48
                    && row.getCheckMarkDrawable().getIntrinsicHeight() <= row.getHeight());
        }
        // Row 1 is the 1GB product that the success message awaited below names.
        products.setItemChecked(1, true);
        setting.findViewById(R.id.applyButton).performClick();
        // The first positive button confirms and sends the reservation; the second, clicked after
        // the reply, closes the success dialog and finishes the screen.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> app.getString(R.string.data_usage_reservation_succeeded, "1GB").equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(setting.isFinishing());
        // The finished setting screen is destroyed before the main screen resumes, in the order a
        // device would use.
        settingController.pause().stop().destroy();

        // back on the main screen the saved reply is shown: the release is reserved
        mainController.resume();
        assertEquals(app.getString(R.string.data_usage_state_1_title), text(usage, R.id.data_usage_status));

        // a second reservation is refused by the server (status 1 is not 0) with the contract code
        DataUsageSettingActivity again = Robolectric.buildActivity(DataUsageSettingActivity.class).setup().get();
        // This is a fresh setting screen, opened while the server still holds the first
        // reservation.
        again.findViewById(R.id.applyButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // buildErrorMessage builds the expected text for code 002 on the same screen, so the check
        // does not depend on the wording.
        await(() -> again.buildErrorMessage("002", true).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void dataChargeSettingChangeRefreshesMainScreen() throws Exception {
        signIn(1);
        MainActivity main = launch();
        Fragment usage = main.pagerAdapter.getItem(0);

        // the launch's own starts are not the one looked for
        shadowOf(app).clearNextStartedActivities();
        // The drawer item starts the setting screen for a result, and the await below allows for
        // work posted before that start.
        main.findViewById(R.id.drawer_change_data_charge_setting).performClick();
        await(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        // Peeking leaves the intent in the queue, so started can still take it; the same intent is
        // handed back with the result below.
        Intent intent = shadowOf(app).peekNextStartedActivityForResult().intent;
        // current_mode carries the setting in force before the change.
        assertEquals("01", intent.getStringExtra("current_mode"));
        mainController.pause();
        ActivityController<DataChargeSettingActivity> settingController = started(DataChargeSettingActivity.class);
        DataChargeSettingActivity setting = settingController.get();
        // Turns automatic charging on; the spinner then selects its fourth entry, at index 3.
        setting.findViewById(R.id.radio_auto).performClick();
        ((Spinner) setting.findViewById(R.id.count_list)).setSelection(3);
        setting.findViewById(R.id.applyButton).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> app.getString(R.string.data_charge_apply_enable_auto_charge_success_title).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The result code read here is passed on to the main screen below.
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        settingController.pause().stop().destroy();

        // receiveResult calls MainActivity's onActivityResult with the original request intent;
        // after the resume, the status is expected to reach state 3 once the refresh finishes.
        shadowOf(main).receiveResult(intent, shadowOf(setting).getResultCode(), null);
        mainController.resume();
        await(() -> app.getString(R.string.data_usage_state_3_title).equals(text(usage, R.id.data_usage_status)));
    }

    @Test
    public void prepaidUserGetsPrepaidViewInsteadOfMainScreen() throws Exception {
        signIn(1);
        // The prepaid flag in the default preferences sends the launch to PrepaidViewActivity
        // instead of the main screen.
        prefs().edit().putBoolean("my_softbank_prepaid_contract", true).commit();
        startFromLauncher();

        PrepaidViewActivity prepaid = started(PrepaidViewActivity.class).get();
        // The prepaid screen's web view must have loaded the recharge URL.
        assertEquals(UrlConfig.getPrepaidRechargeUrl(prepaid), shadowOf(prepaid.currentWebView).getLastLoadedUrl());
    }

    @Test
    public void expiredTokenIsRefreshedDuringRequest() throws Exception {
        // Tokens issued now last one second; the lifetime is set back to 3600 before launch so the
        // refreshed token stays valid.
        SignInServer.accessTokenSeconds = 1;
        signIn(1);
        String expired = AccessToken.getInstance().getAccessToken();
        SignInServer.accessTokenSeconds = 3600;
        // 1100 ms is longer than the one-second lifetime, so the stored token has expired when the
        // first request is sent.
        Thread.sleep(1100);

        MainActivity main = launch();
        // The request path replaced the token instead of failing, and the usage status below shows
        // a normal reply.
        assertNotEquals(expired, AccessToken.getInstance().getAccessToken());
        assertEquals(app.getString(R.string.data_usage_state_0_title),
                text(main.pagerAdapter.getItem(0), R.id.data_usage_status));
    }

    /** The traffic state that the holder of this access token gets, asked as HttpPostTask asks it. */
    private JSONObject trafficState(String accessToken) throws Exception {
        // Posts the same body HttpPostTask sends, with the given token as bearer, and parses the
        // reply as JSON.
        return AppUtils.readJsonResponse(AppUtils.openBearerPostConnection(app, AppUtils.getCustomerTrafficStateApiUrl(app),
                accessToken, "{\"useDataInfoRequest\":[{\"version\":\"1.0.0\"}]}"));
    }

    @Test
    public void usersSignedInOneAfterTheOtherEachGetTheirOwnData() throws Exception {
        // The first session's token is kept after logout, to check that it still maps to its own
        // user.
        AccessToken token = TestHelpers.signIn(app);
        String first = token.getAccessToken();
        token.logout();
        // Changes the account SignInServer signs in next; tearDown resets it.
        SignInServer.user = "line-without-contract";
        String second = TestHelpers.signIn(app).getAccessToken();

        // The first token still gets the first user's line after a second user has signed in.
        assertEquals("09000000001", trafficState(first).getJSONArray("customerTrafficList").getJSONObject(0).getString("msn"));
        // The second user's token gets error 3102 instead of the first user's data.
        assertEquals("3102", trafficState(second).getString("errorCode"));
    }

    @Test
    public void serverErrorShowsTheScreensErrorMessage() throws Exception {
        SignInServer.user = "line-without-contract";
        signIn(1);
        MainActivity main = launch();

        // getErrorMessage gives the text the screen builds for code 3102, which both pages must
        // show.
        assertEquals(main.getErrorMessage("3102"), text(main.pagerAdapter.getItem(0), R.id.data_usage_message));
        assertEquals(main.getErrorMessage("3102"), text(main.pagerAdapter.getItem(1), R.id.charge_info_message));
    }
}
