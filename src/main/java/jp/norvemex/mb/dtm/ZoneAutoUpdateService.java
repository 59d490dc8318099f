/*
 * Keeps local data current by fetching three remote resources over HTTP: a version check, a menu
 * JSON with an optional SHA-256 check, and a billing filter file. Results go into default
 * SharedPreferences and files, and broadcasts report them. requestUpdate starts the service when
 * isUpdateDue says the interval has passed. onStartCommand then runs UpdateTask off the main
 * thread, which calls updateZoneData; that method drives fetchFromUrls with one ResponseHandler
 * per resource and then reschedules the next run, through the job service on API 24+ or
 * AlarmManager below. The stored last-updated time is the shared state that decides whether a run
 * is due, and updateZoneData is synchronized on the class, so overlapping calls run one at a time.
 */
package jp.norvemex.mb.dtm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class ZoneAutoUpdateService extends Service {

	private Intent serviceIntent = null;
	/**
	 * Set from the start intent's force-notify extra and read by UpdateTask; when true the menu
	 * broadcast is sent even if the menu did not change.
	 */
	private boolean forceNotify = false;
    /**
     * Passed to updateZoneData as isFetchRequired, so setting it true skips the menu fetch.
     */
    boolean forceUpdate = false;


    /**
     * The request code and target intent are fixed, so the alarm set in scheduleNextUpdate and the
     * one cancelled in cancelScheduledUpdate resolve to the same PendingIntent, and
     * FLAG_UPDATE_CURRENT reuses it instead of creating another.
     */
    public static PendingIntent buildPendingIntent(final Context context) {
        return PendingIntent.getService(context,
                -1,
                new Intent(context, ZoneAutoUpdateService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the body stream for statuses below 400, and null for 400 and above after logging up
     * to 1024 bytes of the error body; fetchFromUrls treats null as a cue to try the next URL.
     */
    private static InputStream getResponseStream(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        InputStream bodyStream = null;
        if (status < 400) {
            bodyStream = connection.getInputStream();
        } else {
            AppLogger.warn("HTTP_ERROR", "Status:" + status);
            InputStream errorStream = connection.getErrorStream();
            byte[] buf = new byte[1024];
            int len = errorStream.read(buf);
            // Drops trailing bytes with the high bit set before logging; for example, a read
            // ending in bytes 0xE3 0x81 loses both, leaving text up to the last byte below 0x80.
            while (len > 0 && (buf[len - 1] & 0x80) != 0) {
                len--;
            }
            // read returns -1 when the error stream is empty at once, which the loop above leaves
            // untouched.
            if (len < 0) {
                AppLogger.warn("HTTP_CONTENTS", "no error stream");
            } else {
                AppLogger.warn("HTTP_CONTENTS", new String(buf, 0, len));
            }
        }
        return bodyStream;
    }

    public static void scheduleNextUpdate(Context context, Long nextUpdateTime) {
        // The timestamp is only formatted for the debug log; the Japan locale affects the text,
        // not the scheduled time.
        AppLogger.debug("next date: " + new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss' 'z", Locale.JAPAN).format(new Date(nextUpdateTime)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppLogger.debug("Scheduled Job Service");
            // On API 24 and later the job service does the scheduling; below that an RTC alarm
            // fires the service at the wall-clock time, without waking the device.
            ZoneAutoUpdateJobService.scheduleJob(context, nextUpdateTime);
        } else {
            AppLogger.debug("Scheduled Legacy");
            final PendingIntent pendingIntent = buildPendingIntent(context);
            ((AlarmManager) context.getSystemService(Service.ALARM_SERVICE)).set(AlarmManager.RTC, nextUpdateTime, pendingIntent);
        }
    }

    public static void requestUpdate(Context context, boolean forceNotify) {
        // Only starts the service when the interval has passed, but the next run is rescheduled
        // either way.
        if (isUpdateDue(context)) {
            Intent intent = new Intent(context, ZoneAutoUpdateService.class);
            if (forceNotify) {
                intent.putExtra("jp.norvemex.mb.dtm.zone.INTENT_FORCE_NOTIFY", true);
            }
            context.startService(intent);
        }
        rescheduleUpdate(context);
    }

    /**
     * Gets the full body and its lowercase hex SHA-256; returning true marks success, and only
     * then does fetchFromUrls write the body to its save file.
     */
    interface ResponseHandler {
        boolean handleResponse(ByteArrayOutputStream data, String digest);
    }

    /**
     * Tries each URL in order and stops at the first one that returns a body, even when the digest
     * check or the handler then fails. HTTP errors and exceptions move on to the next URL, so the
     * result is that of the last URL tried, and false if none answered.
     */
    private static boolean fetchFromUrls(Context context, String[] urls, int timeoutMillis, boolean validateDigest, File saveFile, ResponseHandler responseHandler) {
        boolean result = false;
        for (String url : urls) {
            HttpURLConnection connection = null;
            InputStream bodyStream = null;
            AppLogger.debug("trying to access " + url);
            try {
                URL requestUrl = new URL(url);
                connection = (HttpURLConnection) AppUtils.openUserAgentConnection(context, requestUrl);
                // In legacy mode, https URLs get a connection from openHttpsConnection in place of
                // the user-agent one.
                if (AppUtils.isLegacyMode(context) && "https".equals(requestUrl.getProtocol())) {
                    connection = AppUtils.openHttpsConnection(requestUrl);
                }
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                // Headers are added before connect, since request properties cannot change once
                // the connection is open.
                connection = AppUtils.addCommonHeaders(context, connection);
                connection.connect();
                bodyStream = getResponseStream(connection);
                if (bodyStream == null) {
                    continue;
                }
                AppLogger.debug("using " + url);

                BufferedInputStream in = new BufferedInputStream(bodyStream, 1024);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                int readBytes;
                byte[] buffer = new byte[1024];
                while (((readBytes = in.read(buffer)) != -1)) {
                    data.write(buffer, 0, readBytes);
                }
                // The digest covers the whole downloaded body, so the read loop must finish first;
                // 32 digest bytes become 64 hex characters.
                byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(data.toByteArray());
                StringBuilder builder = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    builder.append(String.format("%02x", digestByte));
                }
                String digest = builder.toString().toLowerCase();
                AppLogger.debug("DIGEST : " + digest);
                if (validateDigest) {
                    String xDigest = connection.getHeaderField("X-DIGEST");
                    // A missing X-DIGEST header counts as a mismatch; the header's case is
                    // ignored, so an uppercase hex value still matches.
                    if (xDigest != null && digest.equals(xDigest.toLowerCase())) {
                        result = responseHandler.handleResponse(data, digest);
                    } else {
                        AppLogger.warn("DIGEST ERROR: expected " + xDigest + ", actual " + digest);
                    }
                } else {
                    result = responseHandler.handleResponse(data, digest);
                }
                if (result && saveFile != null) {
                    FileOutputStream fos = new FileOutputStream(saveFile);
                    try {
                        fos.write(data.toByteArray());
                    } finally {
                        fos.close();
                    }
                }
                // Ends the loop after the first URL that produced a body, whatever the outcome.
                break;
            } catch (SocketTimeoutException e) {
                result = false;
            } catch (IOException e) {
                result = false;
            } catch (Exception e) {
                result = false;
            } finally {
                // Runs on every path, including continue and break, so each attempt's connection
                // and stream are released before the next URL.
                try {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (bodyStream != null) {
                        bodyStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public static synchronized boolean updateZoneData(final Context context, boolean isFetchRequired,
                                                      boolean forceNotify) {
        // Returns true at once when an update is forced, so nothing is fetched or rescheduled.
        if (AppUtils.isUpdateForced(context)) {
            return true;
        }
        // Before API 23 a missing data connection ends the run with false, before any timestamp is
        // written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !AppUtils.isDataConnected(context)) {
            return false;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        Long now = System.currentTimeMillis();
        // The attempt time is stored before fetching, so isUpdateDue counts this run even if every
        // fetch fails.
        editor.putLong("zone_pref_last_updated_menu_time", now);
        editor.putLong("zone_pref_menu_last_updated_time_for_display", now);
        editor.apply();

        boolean result = fetchFromUrls(context, AppUtils.getAppUpdateCheckUrls(context), AppUtils.getShortTimeoutMillis(context), false, null, new ResponseHandler() {
            @Override
            public boolean handleResponse(ByteArrayOutputStream data, String digest) {
                boolean ret = false;
                try {
                    JSONObject json = new JSONObject(data.toString());
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = pref.edit();
                    // Missing keys store 0 for both the latest and the minimum version code.
                    editor.putInt("zone_pref_ver_latest", json.optInt("latest_version_code", 0));
                    editor.putInt("zone_pref_ver_min", json.optInt("min_version_code", 0));
                    editor.apply();
                    ret = true;
                } catch (JSONException e) {
                    // do nothing on json parsing errors
                }
                return ret;
            }
        });
        if (AppUtils.isUpdateAvailable(context)) {
            // Broadcasts are posted to the main looper because this method runs on a background
            // thread.
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    context.sendBroadcast(new Intent("jp.norvemex.mb.dtm.INTENT_UPDATE_AVAILABLE"));
                }
            });
        }

        // The menu fetch runs only when isFetchRequired is false; the digest is checked against
        // X-DIGEST unless the test server is enabled.
        if (!isFetchRequired && !AppUtils.isUpdateForced(context)) {

            result = fetchFromUrls(context, AppUtils.getMenuJsonUrls(context),
                    AppUtils.getConnectTimeoutMillis(context), !AppUtils.isTestServerEnabled(context),
                    AppUtils.getMenuFile(context), new ResponseHandler() {
                        @Override
                        public boolean handleResponse(ByteArrayOutputStream data, String digest) {
                            // Timestamps are refreshed on every successful download, but ret turns
                            // false when the digest equals the saved one, so an unchanged menu
                            // reports no update.
                            boolean ret = true;
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = pref.edit();
                            Long now = System.currentTimeMillis();
                            editor.putLong("zone_pref_last_updated_menu_time", now);
                            editor.putLong("zone_pref_menu_last_updated_time_for_display", now);
                            // fetchFromUrls always passes a computed digest, so this branch runs
                            // on every menu response.
                            if (digest != null) {
                                String prevDigest = pref.getString("zone_pref_menu_saved_digest", null);
                                if (prevDigest != null && prevDigest.equals(digest)) {
                                    ret = false;
                                } else {
                                    editor.putString("zone_pref_menu_saved_digest", digest);
                                }
                            }
                            editor.apply();
                            return ret;
                        }
                    });

            // Notifies listeners when the menu changed, or on every completed menu fetch when
            // forceNotify is set.
            if (forceNotify || result) {
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        context.sendBroadcast(new Intent("jp.norvemex.mb.dtm.zone.INTENT_MENU_DID_UPDATED"));
                    }
                });
            }
        }

        // When this fetch runs its outcome replaces result, so the method then returns the billing
        // filter's outcome.
        if (!FeatureFlags.featureTwo) {
            result = fetchFromUrls(context, AppUtils.getBillingInfoFilterUrls(context),
                    AppUtils.getConnectTimeoutMillis(context), false,
                    AppUtils.getBifilterFile(context), new ResponseHandler() {
                        @Override
                        public boolean handleResponse(ByteArrayOutputStream data, String digest) {
                            boolean ret = false;
                            try {
                                // Building ServiceConfig only checks that the body parses; on a
                                // JSONException ret stays false and the file is not saved.
                                ServiceConfig config = new ServiceConfig(data.toString());
                                ret = true;
                            } catch (JSONException e) {
                                // do nothing on json parsing errors
                            }
                            return ret;
                        }
                    });
        }

        rescheduleUpdate(context);
        return result;
    }

    public static void startUpdateInBackground(final Context context) {
        // The thread holds the context only through a weak reference, and requestUpdate runs on
        // that thread, not on the caller's.
        WeakReference<Context> contextRef = new WeakReference<>(context);
        new Thread() {
            @Override
            public void run() {
                try {
                    requestUpdate(contextRef.get(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static void scheduleUpdate(Context context, boolean fromImmediateUpdate) {
        // nextUpdateTime starts at zero, so the check below sets the next run to now plus the
        // update interval; with a one-hour interval, a call at 10:00 stores and schedules 11:00.
        Long nextUpdateTime = 0L;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (fromImmediateUpdate) {
            pref.getLong("zone_pref_next_update_menu_time", 0L);
        }
        if (nextUpdateTime < System.currentTimeMillis()) {
            nextUpdateTime = System.currentTimeMillis() + AppUtils.getUpdateIntervalMillis(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("zone_pref_next_update_menu_time", nextUpdateTime);
            editor.apply();
            AppLogger.debug("nextUpdateTime: " + AppUtils.formatTimestamp(nextUpdateTime));
        }
        // Any pending job or alarm is cancelled first, so only one scheduled run remains.
        cancelScheduledUpdate(context);
        scheduleNextUpdate(context, nextUpdateTime);
    }

    public static void rescheduleUpdate(Context context) {
        scheduleUpdate(context, false);
    }

    public static void cancelScheduledUpdate(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ZoneAutoUpdateJobService.cancelJob(context);
        } else {
            final PendingIntent pendingIntent = buildPendingIntent(context);
            ((AlarmManager) context.getSystemService(Service.ALARM_SERVICE)).cancel(pendingIntent);
        }
    }

    /**
     * Due when now is at least the last-updated time plus the interval; with last 1,000 ms and a
     * 600,000 ms interval, it becomes due at 601,000.
     */
    public static boolean isUpdateDue(Context context) {
        long current = System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long lastUpdated = pref.getLong("zone_pref_last_updated_menu_time", 0);
        // If the clock is now behind the stored time, the stored time is reset to now; this call
        // then returns false, since current is below lastUpdated.
        if (current < lastUpdated) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("zone_pref_last_updated_menu_time", current);
            editor.apply();
        }
        return current >= lastUpdated + AppUtils.getUpdateIntervalMillis(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unbinds only when serviceIntent is set.
        if (serviceIntent != null) {
            unbindService(serviceConnection);
        }
    }

	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Once bound, serviceIntent is started as well.
			startService(serviceIntent);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("ZoneAutoUpdateService:onStartCommand");

		// A null intent, as on a system restart, means no forced notification.
		forceNotify = intent == null ? false : intent.getBooleanExtra("jp.norvemex.mb.dtm.zone.INTENT_FORCE_NOTIFY", false);

        if (isUpdateDue(this)) {
            new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // When no update is due the service stops after three seconds; the Handler is created
            // here, so it posts to the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 3 * 1000);
        }
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

    /**
     * Runs on AsyncTask's thread pool so that network work stays off the main thread, and stops
     * the service when it is done.
     */
    class UpdateTask extends AsyncTask<Void, Void, Boolean> {

        Context appContext;

        @Override
        protected void onPreExecute() {
            // The application context is captured on the main thread before the background work,
            // so the update does not use the service itself as its context.
            appContext = getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runUpdate(params);
        }

        protected Boolean runUpdate(Void... params) {
            // forceUpdate is passed as isFetchRequired, and forceNotify is read when the task
            // runs.
            return updateZoneData(appContext, forceUpdate, forceNotify);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUpdateFinished(result);
        }

        protected void onUpdateFinished(Boolean result) {
            // Stops the service whether or not the update succeeded.
            stopSelf();
        }

    }

}
