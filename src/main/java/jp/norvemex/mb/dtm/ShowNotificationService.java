/*
 * Posts a notification and opens a dialog activity when a stored preference flag asks for it. The
 * flag is removed afterwards, so each setting of it produces one notification. Without the flag
 * the intent does nothing visible.
 */
package jp.norvemex.mb.dtm;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import jp.norvemex.mb.util.AppLogger;

/**
 * 通知表示サービス(インテントサービス)
 */
public class ShowNotificationService extends IntentService {

    public ShowNotificationService() {
        super("ShowNotificationService");
    }

    /**
     * Notification channels exist only from API 26. An existing channel with this id is reused;
     * otherwise one named after the app is created at default importance.
     */
    private void createChannel() {
        if(Build.VERSION.SDK_INT < 26) {
            return;
        }
        String appName = getResources().getString(R.string.app_name);
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel("jp.norvemex.mb.dtm");
        if(channel == null) {
            channel = new NotificationChannel("jp.norvemex.mb.dtm", appName, NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger.debug("hello!");
        final Context context = getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();

        // Defaults to false, so nothing is shown unless the flag was stored. apply() runs in both
        // cases but only writes the removal when the flag was set.
        if (pref.getBoolean("show_dun_notification", false)) {
            final String message = context.getString(R.string.notification_dun);
            createChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "jp.norvemex.mb.dtm");
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.notification_alert);
            builder.setContentTitle(context.getString(R.string.dun_dialog_label));
            builder.setTicker(message);
            builder.setContentText(message);
            Uri uri = Uri.parse(UrlConfig.getDelinquentUrl(this));
            Intent openWebIntent = new Intent(Intent.ACTION_VIEW, uri);
            // Tapping the notification opens the delinquent URL through an ACTION_VIEW intent.
            PendingIntent pnIntent = PendingIntent.getActivity(context, -1, openWebIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(pnIntent);
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id, so a new post replaces the previous notification of this id instead of
            // adding another.
            nm.notify(6, builder.build());

            Intent dunIntent = new Intent(context, Dialog005Activity.class);
            // NEW_TASK is required because the activity starts from a service context.
            dunIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(dunIntent);

            editor.remove("show_dun_notification");
        }
        editor.apply();
    }
}
