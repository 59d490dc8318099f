/*
 * Runs the background feed refresh and schedules the next one. Each run is limited to one per hour
 * using a stored timestamp. It then makes sure there is a valid access token, checks the payment
 * status, and schedules the next run for tomorrow at a random time of day fixed per install. It
 * also sets an alarm for a notification between 10:00 and 22:00. State is shared through the
 * "pref" preferences file and the tokenReceived flag. The flag is set by a receiver that is
 * registered in onCreate, before any work runs, and unregistered in onDestroy.
 */
package jp.norvemex.mb.dtm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

/**
 * Service to refresh feed data.
 *
 */
public class FeedRefreshIntentService extends JobIntentService {

    /**
     * 0.5 × 1000 rounded gives 500 ms, the small lead used when something is scheduled "now".
     */
    public static final int offsetMillis = Math.round(0.5f * DateUtils.SECOND_IN_MILLIS);

    /**
     * Written by tokenReceiver on the main thread and polled by refreshFeed on the worker thread,
     * so it must be volatile for the loop to see the change.
     */
    private volatile boolean tokenReceived = false;

    // receive "TOKEN_RESULT" broadcasts
    private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the error check so the waiting loop in refreshFeed ends on a failed
            // refresh as well as on success.
            tokenReceived = true;

            String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
            String errorDescription = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");

            if (errorCode != null) {
                AppLogger.error("SSO error: " + SsoException.getErrorMessage(errorCode, errorDescription));
            } else {
                AccessToken accessToken = AccessToken.getInstance();
                AppLogger.debug("access token: (hidden), user ID: " + accessToken.getUserId() + ", expiration: " + new Date(accessToken.getExpirationMillis()));
                // On success the payment check runs off the main thread, and the notification is
                // scheduled only after it finishes.
                new PaymentCheckTask().execute();
            }
        }
    };

    /**
     * Next local midnight plus an offset; for example, 3,600,000 gives 01:00 tomorrow.
     */
    private static long offsetFromDayStart(long timeInDay) {
        return getTomorrowStartMillis() + timeInDay;
    }

    public static void scheduleRefresh(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

        // Long.MIN_VALUE marks "never chosen", so only the first call picks a time and later calls
        // keep it.
        if (prefs.getLong("feed_refresh_time_in_day", Long.MIN_VALUE) == Long.MIN_VALUE) {
            SharedPreferences.Editor edit = prefs.edit();

            // 0 ～ 一日のミリ秒換算内でランダム値を取得
            long spread = (long) Math.floor(Math.random() * 86400.0) * 1000;
            AppLogger.debug("[712]RANDOM millisec:" + spread);

            // A whole number of seconds from 0 to 86,399,000 ms; for example, Math.random() of
            // 0.25 gives floor(21600.0) × 1000 = 21,600,000, which is 06:00.
            edit.putLong("feed_refresh_time_in_day", spread);
            edit.apply();
        }

        Long nextFeedRefreshMillis = prefs.getLong("feed_next_refresh_millis", 0L);

        // 次回更新時刻が未設定または過去の場合は、すぐに更新する
        AppLogger.debug("[712]nextFeedRefreshMillis:" + nextFeedRefreshMillis + " System.currentTimeMillis():" + System.currentTimeMillis());
        // The 0L default makes an unset value count as past, so a first call schedules a run 500
        // ms from now.
        if (nextFeedRefreshMillis < System.currentTimeMillis()) {
            setNextRefresh(context, (System.currentTimeMillis() + offsetMillis));
        } else {
            // A stored future time is reused, so calling this again does not move an existing
            // schedule.
            setNextRefresh(context, nextFeedRefreshMillis);
        }

    }

    /**
     * Job ID 3 identifies this work to JobIntentService. Every enqueue for this class must use the
     * same ID, and no other job may use it (1 and 2 are the JobServices' ids).
     */
    public static void enqueueWork(Context context, Intent work) {
        AppLogger.flush();
        enqueueWork(context, FeedRefreshIntentService.class, 3, work);
    }

    /**
     * Quoted literals keep the separators fixed, giving output shaped like "yyyy-MM-dd HH:mm:ss
     * z".
     */
    private static final String LOG_TAG_FORMATTER = "yyyy'-'MM'-'dd' 'HH':'mm':'ss' 'z";

    /**
     * Picks the scheduling method by API level, then always stores the chosen time so
     * scheduleRefresh can restore it later.
     */
    public static void setNextRefresh(Context context, Long nextFeedRefreshMillis) {
        AppLogger.debug("next date: " + new SimpleDateFormat(LOG_TAG_FORMATTER, Locale.JAPAN).format(new Date(nextFeedRefreshMillis)));

        // API 24 and above use JobScheduler; older versions fall back to an exact wall-clock alarm
        // that starts this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppLogger.debug("[712]setNextRefresh : Scheduled Job Service:" + nextFeedRefreshMillis);
            FeedRefreshJobService.scheduleJob(context, nextFeedRefreshMillis);
        } else {
            AppLogger.debug("[712]setNextRefresh : Legacy nextMillis:" + nextFeedRefreshMillis);

            Intent intent = new Intent(context, FeedRefreshIntentService.class);
            // pending intent to start the service
            PendingIntent pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.set with an equal PendingIntent replaces the earlier alarm, so only one
            // legacy refresh alarm is pending.
            alarm.set(AlarmManager.RTC_WAKEUP, nextFeedRefreshMillis, pendingIntent);
        }

        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("feed_next_refresh_millis", nextFeedRefreshMillis);
        editor.apply();
    }

    // schedule the notification for a time when the user might see it
    private static void scheduleNotification(Context context){
        // Fires now if the current time is inside today's [10:00, 22:00) window. Before 10:00 it
        // fires today at 10:00, and after 22:00 tomorrow at 10:00. For example, 09:30 goes to
        // today 10:00 and 23:00 goes to tomorrow 10:00.
        Intent intent = new Intent(context, ShowNotificationService.class);
        // pending intent to start the notification show service
        PendingIntent pendingIntent = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // set alarm for when the notification should be displayed
        long nowMillis = System.currentTimeMillis();

        // 当日の10:00～22:00までの期間を通知時間範囲とする。
        Calendar dayTimeStartCal = getMidnightCalendar();
        // Calendar.HOUR is the 12-hour field; because getMidnightCalendar set AM_PM to AM, 10
        // means 10:00, and the lenient calendar turns 22 into 22:00.
        dayTimeStartCal.set(Calendar.HOUR, 10);

        Calendar dayTimeEndCal = getMidnightCalendar();
        dayTimeEndCal.set(Calendar.HOUR, 22);

        // 現在時刻が通知時間範囲内であれば、すぐに通知する
        long scheduledTime;
        if (nowMillis >= dayTimeStartCal.getTimeInMillis() && nowMillis < dayTimeEndCal.getTimeInMillis()) {
            scheduledTime = System.currentTimeMillis() + offsetMillis;
        } else {
            Calendar notificationCal = getMidnightCalendar();

            // 本日の22:00以降に関しては、明日の10:00通知予約を入れておく
            if (System.currentTimeMillis() > dayTimeEndCal.getTimeInMillis()) {
                notificationCal.add(Calendar.DATE, 1);
            }
            notificationCal.set(Calendar.HOUR, 10);
            scheduledTime = notificationCal.getTimeInMillis();
        }

        AppLogger.debug("notification time: " + new SimpleDateFormat(LOG_TAG_FORMATTER, Locale.JAPAN).format(new Date(scheduledTime)));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent matches every earlier one from this method, so a new call replaces any
        // pending notification alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
    }

    /**
     * Despite the log text, this returns the next local midnight, that is, the start of tomorrow.
     */
    private static long getTomorrowStartMillis(){
        Calendar cal = getMidnightCalendar();
        cal.add(Calendar.DATE, 1);

        AppLogger.debug("[712]TODAY START MILLISEC:" + cal.getTimeInMillis());
        return cal.getTimeInMillis();
    }

    private static void checkPaymentStatus(Context context) {
        AppLogger.debug("start...");
        // Before API 23 the check is skipped when there is no data connection; from API 23 on, no
        // connectivity test is made here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !AppUtils.isDataConnected(context)) {
            return;
        }

        AccessToken token = AppUtils.initAuthManager(context);

        // Without a valid token the payment API is not called and no flag is written.
        if (!token.isValid()) {
            return;
        }

        String url = AppUtils.getPaymentInfoApiUrl(context);

        InputStream in = null;
        String paymentStat = null;

        try {
            HttpURLConnection urlConnection = AppUtils.openBearerGetConnection(context, url, token.getAccessToken());
            in = urlConnection.getInputStream();

            XmlPullParser xpp = Xml.newPullParser();

            xpp.setInput(in, null);

            // Walks the XML events and reads the text of three tags. nextText moves the parser
            // past the element's text, so the loop continues after it.
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xpp.getName();
                    switch (name) {
                        case "resultStatus":
                            AppLogger.debug("resultStatus: " + xpp.nextText());
                            break;
                        case "statusCode":
                            AppLogger.debug("statusCode: " + xpp.nextText());
                            break;
                        case "paymentStat":     // 未払いフラグ 1：未払い
                            paymentStat = xpp.nextText();
                            // Only "1" counts as delinquent; any other value is logged as paid.
                            AppLogger.debug("paymentStat: " + paymentStat + " (" + (paymentStat.equals("1") ? "delinquent" : "paid") + ")");
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // 取得に失敗した場合は無視し、取得済みの値で判定する
        } finally {
            // Closed in finally so the stream is released even when parsing throws.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // will ignore
                }
            }
        }

        // This method only ever sets the flag to true; it never clears it.
        if ("1".equals(paymentStat)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("show_dun_notification", true);
            edit.apply();

            // The analytics event is sent only when the given context is the ZoneApplication
            // instance.
            if (context instanceof ZoneApplication) {
                // 滞納者にプッシュ通知  to ga
                AppUtils.sendGaEventWithLabel(
                        (ZoneApplication) context,
                        "滞納者通知",
                        "notification_pushed",
                        null);
            }
        }
    }

    /**
     * Today's local 00:00:00 in the default time zone. MILLISECOND is not cleared, so every
     * derived time keeps the current millisecond component.
     */
    private static Calendar getMidnightCalendar() {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal;
    }

    /**
     * JobIntentService needs a public no-argument constructor so the system can create the
     * service.
     */
    public FeedRefreshIntentService() {
      super();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Runs on the JobIntentService worker thread, which is why refreshFeed can block with
        // sleeps.
        refreshFeed(intent);
    }

    /**
     * Throttles, ensures a token (checking payment now or after refresh), then reschedules the
     * next refresh and the notification.
     */
    protected void refreshFeed(Intent intent) {
        Context context = getApplicationContext();
        SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);

        Long today = System.currentTimeMillis();
        // Long.MIN_VALUE means this has never run, so the first run is never throttled.
        Long lastConnectioBgDate = prefs.getLong("anti_access_burst_last_connection_date", Long.MIN_VALUE);

        // Written before the check, so even a throttled run restarts the one-hour window. Runs at
        // t and t+50 min block the second; a third at t+70 min is measured from t+50 min and is
        // blocked too.
        prefs.edit().putLong("anti_access_burst_last_connection_date", today).apply();

        // Throttling applies only when a previous run exists and AppUtils.shouldAllowNetwork
        // returns true.
        if (lastConnectioBgDate != Long.MIN_VALUE && AppUtils.shouldAllowNetwork(context)) {

            AppLogger.debug("ANTI ACCESS BURST : last connection date = " + new SimpleDateFormat(LOG_TAG_FORMATTER, Locale.JAPAN).format(lastConnectioBgDate));

            // A throttled run returns before setNextRefresh, so it schedules no next refresh and
            // no notification.
            if (today < lastConnectioBgDate + (DateUtils.HOUR_IN_MILLIS)) {
                //1時間以内に起動された場合、Access Burstの回避のためにbackground connectionを禁止する
                AppLogger.debug("ANTI ACCESS BURST : DETERRENCE BACKGROUND CONNECTION!");
                return;
            }
        }

        // check for valid access token
        AccessToken token = AppUtils.initAuthManager(context);
        // A valid token means the payment check runs synchronously on this worker thread.
        if (token.isValid()) {
            AppLogger.debug("access token: (hidden), user ID: " + token.getUserId() + ", expiration: " + new Date(token.getExpirationMillis()));
            checkPaymentStatus(getApplication());
        } else {
            // expired or absent, we need a new one
            try {
                // request token refresh
                AppLogger.debug("[712]refreshToken");
                // The result arrives as a broadcast to tokenReceiver, which starts
                // PaymentCheckTask; this loop checks the flag once a second until it is set.
                token.refresh();

                // loop until token is received
                while (!tokenReceived) {
                    Thread.sleep(1000);
                }
            } catch (SsoException e) {
                AppLogger.error("SSO error: " + SsoException.getErrorMessage(e.getMessage(), e.getDetail()));
            } catch (InterruptedException e) {
                AppLogger.debug("interrupted");
            }
        }

        // Falls back to 0, which is midnight, if scheduleRefresh never stored a time of day.
        long timeInDay = prefs.getLong("feed_refresh_time_in_day", 0);

        //翌日分のデータを取得するので単純にダウンロードメソッドをコールするのではなく、定時処理情報をまたセットしなおす
        AppLogger.debug("[712]timeInDay: " + timeInDay);
        // For example, a stored 21,600,000 schedules the next run at 06:00 tomorrow.
        setNextRefresh(context, offsetFromDayStart(timeInDay));

        // Notification通知Alarm予約
        scheduleNotification(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here ensures the token broadcast is caught for any work this instance
        // handles.
        AppLogger.debug("created!");

        // receive "TOKEN_RESULT" broadcasts
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(tokenReceiver, new IntentFilter("jp.norvemex.mb.sbm_sso.ACTION_TOKEN_RESULT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here so the receiver does not outlive the service.
        AppLogger.debug("destroyed!");

        // stop receiving "TOKEN_RESULT" broadcasts
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(tokenReceiver);
    }

    /**
     * Checks the payment status in the background, then schedules the notification.
     */
    class PaymentCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg) {
            // Runs on the AsyncTask background thread, so the blocking network call is not on the
            // main thread.
            return fetchPaymentStatus(arg);
        }

        @Override
        protected void onPostExecute(Void arg) {
            // Runs on the main thread after doInBackground returns.
            onCheckDone(arg);
        }

        protected Void fetchPaymentStatus(Void... arg) {
            checkPaymentStatus(getApplication());
            return null;
        }

        protected void onCheckDone(Void arg) {
            // Uses the same PendingIntent as any earlier call, so it replaces rather than adds a
            // notification alarm.
            scheduleNotification(getApplicationContext());
        }
    }
}
