/*
 * Exercises the app's secondary screens under Robolectric. It covers carrier SMS handling from
 * SmsReceiver through the SQLite table, SmsNotificationService's notification and the list and
 * detail screens; the speed-limit reservation flow against SignInServer and AccountDataServer;
 * older and portal screens fed by a ContentServer rooted in a temporary folder; and the debug menu
 * settings. setUp sets the device clock to SMS_SENT, the moment written into each test PDU, so the
 * period rules treat the message as current, and then starts the ContentServer. tearDown stops
 * that server and both account servers. Screens are mostly built one at a time with buildActivity
 * and linked by reading each one's next started intent.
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
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.norvemex.mb.item.SmsNotificationService;
import jp.norvemex.mb.item.SmsReceiver;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.mb.util.DatabaseHelper;
import jp.norvemex.mb.util.Util;
import standin.TestHelpers;
import standin.AccountDataServer;
import standin.ContentServer;
import standin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {
    /**
     * A fresh directory for each test, removed afterwards; ContentServer serves published content
     * from it and keeps what it receives.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** When the test SMS is sent: the timestamp in its PDU. */
    private static final OffsetDateTime SMS_SENT = OffsetDateTime.parse("2026-12-16T12:34:56+09:00");

    private Application app;
    private ContentServer content;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The SMS period rules read the date through android.text.format.Time, that is the device
        // clock, which Robolectric starts in 1970; the SMS's own timestamp and java.util dates are
        // real. The device is set to the moment the SMS is sent.
        SystemClock.setCurrentTimeMillis(SMS_SENT.toInstant().toEpochMilli());
        // Started before each test so that screens fetching update info or posting feedback reach
        // it; published paths come from the app's own URLs.
        content = new ContentServer(folder.getRoot());
        content.start();
    }

    @After
    public void tearDown() {
        content.stop();
        // Called in every test, although only speedLimitReservationIsSentToTheAccount starts these
        // two servers.
        AccountDataServer.stop();
        SignInServer.stop();
    }

    /** An SMS-DELIVER PDU (UCS2 text) from the given sender. */
    private static byte[] pdu(String sender, String text) {
        // Writes the PDU octet by octet in SMS-DELIVER order: first octet, sender address,
        // protocol id, coding scheme, timestamp, user-data length, then user data.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not octets: 3 for "157" and 11 for "09011112222".
        out.write(sender.length());
        // Address-type octet, written before the digits.
        out.write(0x81);
        // Digits are packed in pairs, and an odd count is padded with F, so "157" becomes "157F".
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its nibbles swapped, second digit in the high half: "15"
            // gives 0x51 and "7F" gives 0xF7.
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        out.write(0x00); // PID
        out.write(0x08); // UCS2
        out.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x63}, 0, 7); // SMS_SENT, semi-octets
        // UTF-16BE matches the UCS2 scheme declared above, with two octets per character.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS2 the user-data length counts octets, so a 10-character text writes 20.
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private Intent smsIntent(String sender, String text) {
        // The broadcast action plus the pdus and format extras that SmsReceiver reads, here with a
        // single PDU.
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu(sender, text)});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /** A speed-limit notice command for the month it is sent: notice, claim month, personal, MVNO 1, calendar month. */
    private static String noticeCommand() {
        // 'A' + month - 1 maps month 1 to 'A' and month 12 to 'L'; the test texts wrap the command
        // in brackets.
        return "A" + (char) ('A' + SMS_SENT.getMonthValue() - 1) + "113";
    }

    private int smsRows() {
        // Counts rows in sms_reception_table through the app's DatabaseHelper, closing the cursor
        // and database so repeated calls leave nothing open.
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT sms_reception_id FROM sms_reception_table", null);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    @Test
    public void smsFromCarrierIsRecordedNotifiedAndListed() {
        // The receiver is called directly instead of by broadcast, so its work runs on the test
        // thread before the next line.
        new SmsReceiver().onReceive(app, smsIntent("157", "Speed limit notice [" + noticeCommand() + "]"));

        assertEquals(1, smsRows());
        // The receiver starts SmsNotificationService instead of notifying itself; the test creates
        // the service and runs onHandleIntent by hand because Robolectric only records the start.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SmsNotificationService.class.getName(), service.getComponent().getClassName());
        SmsNotificationService notifier = Robolectric.buildIntentService(SmsNotificationService.class, service).create().get();
        notifier.onHandleIntent(service);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 1.
        assertNotNull(shadowOf(manager).getNotification(1));

        DtmSmsListActivity list = Robolectric.buildActivity(DtmSmsListActivity.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.sms_listView);
        // The single stored row is listed and labelled as a notice.
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(app.getString(R.string.dtm_sms_list_notice), ((TextView) row.findViewById(R.id.sms_list_type)).getText().toString());
        row.performClick();
        // Clicking the row starts the detail screen; its intent is taken from the list activity's
        // started queue.
        DtmSmsDetailActivity detail = Robolectric.buildActivity(DtmSmsDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The detail view shows the sender's number.
        assertEquals("157", ((TextView) detail.findViewById(R.id.sms_detail_mail_text)).getText().toString());

        // the same message again is not newer than the one stored
        new SmsReceiver().onReceive(app, smsIntent("157", "Speed limit notice [" + noticeCommand() + "]"));
        assertEquals(1, smsRows());
    }

    @Test
    public void smsFromAnotherSenderIsIgnored() {
        new SmsReceiver().onReceive(app, smsIntent("09011112222", "Speed limit notice [" + noticeCommand() + "]"));

        // A sender other than 157 leaves no row and starts no service, even with the same command
        // text.
        assertEquals(0, smsRows());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void speedLimitReservationIsSentToTheAccount() throws Exception {
        SignInServer.start();
        AccountDataServer.start();
        TestHelpers.signIn(app);
        // This line number matches the msn AccountDataServer returns for the signed-in user.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09000000001");
        // The speed-limit screens read the terms flag with the -2 suffix; the agreement test below
        // sets the same key.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("terms_of_use_agreed_flag-2", true).commit();

        Intent fromNotification = new Intent(app, SpeedLimitStateActivity.class).putExtra("jp.norvemex.mb.dtm.INTENT_CANCEL_NOTIFICATION", true);
        SpeedLimitStateActivity state = Robolectric.buildActivity(SpeedLimitStateActivity.class, fromNotification).setup().get();
        // The screen fetches the speed-limit state when it starts, and the button is pressed only
        // after that reply is saved.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("speed_limit_api_result"));
        state.findViewById(R.id.remove_restriction_button).performClick();

        // Each screen in the chain is built from the intent the previous one started, so a wrong
        // target fails here.
        SpeedLimitSettingActivity setting = Robolectric.buildActivity(SpeedLimitSettingActivity.class, shadowOf(state).getNextStartedActivity()).setup().get();
        LinearLayout products = (LinearLayout) setting.findViewById(R.id.speed_limit_option_buttons);
        // Three option buttons are shown; the first is chosen.
        assertEquals(3, products.getChildCount());
        products.getChildAt(0).performClick();

        SpeedLimitConfirmActivity confirm = Robolectric.buildActivity(SpeedLimitConfirmActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        ((LinearLayout) confirm.findViewById(R.id.speed_limit_command_buttons)).getChildAt(0).performClick();
        // The confirm screen finishes once the request returns, and RESULT_OK means the server
        // accepted the reservation.
        await(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        state.findViewById(R.id.actionButton).performClick();
        // After the action button refreshes, the saved reply's status becomes "1", the value the
        // server reports once a reservation exists.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("speed_limit_api_result", "").contains("\"status\":\"1\""));
        // the bar is drawn anew: the used part and the rest
        assertEquals(2, ((LinearLayout) state.findViewById(R.id.traffic_bar)).getChildCount());
    }

    @Test
    public void olderScreensOpenWithTheirLayoutsAndAct() throws Exception {
        DtmTopActivity top = Robolectric.buildActivity(DtmTopActivity.class).setup().get();
        // The top list shows three entries.
        assertEquals(3, ((ListView) top.findViewById(R.id.listView1)).getAdapter().getCount());

        // The update list is published at the path of the app's own update-info URL, so the
        // activity's request receives it.
        content.publish(Uri.parse(Util.getSwUpdateInfoUrl(app)).getPath(),
                "[{\"title\":\"Update 2\",\"date\":\"2026/12/01\",\"url\":\"http://127.0.0.1:18084/sw/2\"}]");
        SoftwareUpdateInfoActivity updates = Robolectric.buildActivity(SoftwareUpdateInfoActivity.class).setup().get();
        ListView updateList = (ListView) updates.findViewById(R.id.sw_update_list);
        // The adapter is set only after the download is parsed and stays null until then.
        await(() -> updateList.getAdapter() != null);
        assertEquals("Update 2", ((TextView) updateList.getAdapter().getView(0, null, updateList).findViewById(R.id.sw_update_title)).getText().toString());

        assertEquals("1.0", ((TextView) Robolectric.buildActivity(ZonePreferenceVersionInfoActivity.class).setup().get()
                .findViewById(R.id.textVersion)).getText().toString());
        assertNotNull(Robolectric.buildActivity(ZonePreferencePictActivity.class).setup().get()
                .findPreference("notify_feed_updated"));

        ZoneSendFeedbackActivity feedback = Robolectric.buildActivity(ZoneSendFeedbackActivity.class).setup().get();
        // Empty text keeps the send button disabled, and any text enables it.
        feedback.feedbackText.setText("");
        assertFalse(feedback.findViewById(R.id.buttonSendFeedback).isEnabled());
        feedback.feedbackText.setText("Thanks");
        assertTrue(feedback.findViewById(R.id.buttonSendFeedback).isEnabled());
        feedback.findViewById(R.id.buttonSendFeedback).performClick();
        // The activity finishes after the feedback post; ContentServer keeps each posted body, and
        // the first one holds the message as JSON.
        await(feedback::isFinishing);
        assertEquals("Thanks", new JSONObject(content.feedback.get(0)).getString("message"));

        ZoneUsePolicyActivity policy = Robolectric.buildActivity(ZoneUsePolicyActivity.class).setup().get();
        policy.findViewById(R.id.button).performClick();
        assertTrue(policy.isFinishing());

        // With return_activity 2, the agreement screen sets the -2 terms flag and goes on to
        // SpeedLimitStateActivity.
        Intent terms = new Intent(app, ZoneTermsOfUseAgreementActivity.class).putExtra("jp.norvemex.mb.dtm.return_activity", 2);
        ZoneTermsOfUseAgreementActivity agreement = Robolectric.buildActivity(ZoneTermsOfUseAgreementActivity.class, terms).setup().get();
        // The checkbox area is tapped before the agree button, in the order a user follows.
        agreement.findViewById(R.id.checkAgreeBackground).performClick();
        agreement.findViewById(R.id.buttonAgree).performClick();
        assertTrue(app.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("terms_of_use_agreed_flag-2", false));
        assertEquals(SpeedLimitStateActivity.class.getName(), shadowOf(agreement).getNextStartedActivity().getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Two taps on OK lead to TermsOfUseAgreementActivity; the -4 flag is set only later in
        // this test.
        tutorial.findViewById(R.id.okButton).performClick();
        tutorial.findViewById(R.id.okButton).performClick();
        assertEquals(TermsOfUseAgreementActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());

        // with the terms agreed, the web tutorial goes on to the next tutorial step
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("terms_of_use_agreed_flag-4", true).commit();
        Tutorial002WebActivity webTutorial = Robolectric.buildActivity(Tutorial002WebActivity.class).setup().get();
        webTutorial.findViewById(R.id.okButton).performClick();
        assertEquals(Tutorial002Activity.class.getName(), shadowOf(webTutorial).getNextStartedActivity().getComponent().getClassName());

        Intent sso = new Intent(app, ZoneSSOWebView.class).setData(Uri.parse("http://127.0.0.1:18081/authorize"));
        // Only create runs, and the view passes its data URI on in an ACTION_VIEW intent.
        ZoneSSOWebView ssoView = Robolectric.buildActivity(ZoneSSOWebView.class, sso).create().get();
        assertEquals(Intent.ACTION_VIEW, shadowOf(ssoView).getNextStartedActivity().getAction());
    }

    private static void click(ListView list, int position) {
        // Passes the adapter's own view for that position together with its item id, as a tap on
        // the row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void portalScreensOpenWithTheirLayoutsAndAct() throws Exception {
        // The caches directory must exist before the menu file inside it is written.
        AppUtils.getCachesDir(app).mkdirs();
        // A two-node menu in which the news list links to the cable detail through link_contents.
        String menu = "{\"categories\": [], \"contents\": {"
                + "\"news\": {\"type\": \"list\", \"title\": \"News\", \"base_url\": \"http://127.0.0.1:18084/web/\","
                + " \"contents\": [{\"title\": \"Cable\", \"link_contents\": \"cable\"}]},"
                + "\"cable\": {\"type\": \"detail\", \"contents\": [{\"title\": \"USB cable\", \"price\": \"980\"}]}}}";
        try (FileOutputStream out = new FileOutputStream(AppUtils.getMenuFile(app))) {
            out.write(menu.getBytes(StandardCharsets.UTF_8));
        }
        // rebuildMenuCache reads the file written above; true means it was parsed, so the screens
        // below can find the news path.
        assertTrue(Robolectric.setupService(ZoneCoreService.class).rebuildMenuCache());

        Intent news = new Intent(app, ZoneListViewActivity.class).putExtra("jp.norvemex.mb.dtm.ZoneAbstractContentsItem.path", "news");
        ZoneListViewActivity list = Robolectric.buildActivity(ZoneListViewActivity.class, news).setup().get();
        assertEquals("News", list.getTitle());
        ListView rows = (ListView) list.listView.getRefreshableView();
        // ListView positions count header views first, so getHeaderViewsCount is the position of
        // the first menu row.
        click(rows, rows.getHeaderViewsCount());
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(ZoneContentsDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        ZoneContentsDetailActivity detail = Robolectric.buildActivity(ZoneContentsDetailActivity.class, detailIntent).setup().get();
        assertEquals("USB cable", ((TextView) detail.findViewById(R.id.detailTitle)).getText().toString());
        // The detail screen puts a label in front of the price.
        assertEquals("price: 980", ((TextView) detail.findViewById(R.id.textPrice)).getText().toString());

        java.util.ArrayList<Favorite> favorites = new java.util.ArrayList<>();
        favorites.add(new Favorite("Manual", "http://127.0.0.1:18084/manual", 1L, 0));
        FavoriteStore.saveFavorites(app, favorites);
        ZoneFavoriteListActivity favoriteList = Robolectric.buildActivity(ZoneFavoriteListActivity.class).setup().get();
        click((ListView) favoriteList.findViewById(R.id.listFavorites), 0);
        assertNotNull(shadowOf(favoriteList).getNextStartedActivity());
        // The click adds one to the favorite's stored access count.
        assertEquals(1, FavoriteStore.loadFavorites(app).get(0).accessCount);

        FeedStore.saveFeed(app, FeedStore.whatsNewFeed, ("<rss><channel><item><guid>1</guid><title>New plan</title></item>"
                + "<item><guid>2</guid><title>New phone</title></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
        ZoneWhatsNewActivity whatsNew = Robolectric.buildActivity(ZoneWhatsNewActivity.class).setup().get();
        assertEquals(2, whatsNew.adapter.getCount());
        whatsNew.findViewById(R.id.whatsnew_mark_as_read_all_button).performClick();
        whatsNew.findViewById(R.id.button_filter).performClick();
        // After mark-all-read, the filter hides read items and none remain, while both guids are
        // stored as read.
        assertEquals(0, whatsNew.adapter.getCount());
        assertEquals(2, FeedStore.loadReadIds(app, FeedStore.whatsNewFeed).size());

        // The floating menu, built on any activity, starts the favorites list from its button.
        new ZoneFloatingMenu(whatsNew).findViewById(R.id.menu_button_favorites).performClick();
        assertEquals(ZoneFavoriteListActivity.class.getName(), shadowOf(whatsNew).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debugSettingsChangeTheMenuServerTheUpdateUses() {
        ZonePreferenceDebugSettingActivity debug = Robolectric.buildActivity(ZonePreferenceDebugSettingActivity.class).setup().get();
        android.preference.EditTextPreference base1 = (android.preference.EditTextPreference) debug.findPreference("zone_pref_menu_json_base_1");
        String url = "http://127.0.0.1:18084/staging/";
        // The listener is called by hand, as the preference dialog would call it, and the text is
        // stored only if the listener accepts the value.
        if (base1.getOnPreferenceChangeListener().onPreferenceChange(base1, url)) {
            base1.setText(url);
        }
        // The summary follows the new base URL.
        assertEquals(url, base1.getSummary());
        // Menu URLs join each base with menu_json_path; slot 0 comes from
        // zone_pref_menu_json_base_1.
        assertEquals(url + app.getString(R.string.menu_json_path), AppUtils.getMenuJsonUrls(app)[0]);
    }
}
