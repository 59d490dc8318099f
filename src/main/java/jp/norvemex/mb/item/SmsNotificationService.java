/*
 * Turns a SessionData object delivered in an intent into a system notification. onHandleIntent
 * reads the "NotiService" extra and the "other_change_flg" flag. handleSpeedLimitData then checks
 * that the command array has 8 entries, picks strings, icon and colour from entries 5 and 6, may
 * save state to a file, and posts the notification built by buildNotification. Entry 5 (1 to 3) is
 * both the notification id and the PendingIntent request code, so each new notification replaces
 * the one with the same id.
 */
package jp.norvemex.mb.item;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import jp.norvemex.mb.dtm.R;
import jp.norvemex.mb.dtm.SpeedLimitStateActivity;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.SessionData;
import jp.norvemex.mb.util.StringPair;
import jp.norvemex.mb.util.Util;

public class SmsNotificationService extends IntentService
{
  public SmsNotificationService()
  {
    // IntentService uses this name for its worker thread.
    super("SmsNotificationService");
  }
  
  private void saveToFile(Object object, String fileName)
  {
    Util.saveObject(getApplicationContext(), object, fileName);
  }
  
  /**
   * Nothing is posted if the array length is not 8, if no string-array resource is found (id 0),
   * or if the icon or the id stays 0. Example: entry 5 = 1 and entry 6 = 2 give the start icon and
   * colour, id 1 and an ongoing flag, and the state is saved unless isOtherChange is set.
   */
  private void handleSpeedLimitData(SessionData notificationInfo, boolean isOtherChange)
  {
    AppLogger.flush();
    try
    {
      int[] commandValues = notificationInfo.smsCommandIntArray;
      Resources resources;
      Intent intent;
      // The length > 0 test is already covered by length == 8.
      if ((commandValues.length > 0) && (commandValues.length == 8))
      {
        int stringArrayResId = Util.getNotificationArrayResId(commandValues);
        AppLogger.debug("stringArrayInt:" + stringArrayResId);
        if (stringArrayResId != 0)
        {
          AppLogger.debug("stringArrayInt != 0:" + stringArrayResId);
          resources = getApplicationContext().getResources();
          String[] texts = resources.getStringArray(stringArrayResId);
          
          // 0 means no icon. A state in entry 6 outside 1 to 5 leaves it at 0, and then nothing is
          // posted.
          int iconResId = 0;//Icon
          // Integer.MIN_VALUE means no colour. States 4 and 5 keep it, buildNotification's
          // getColor call then fails and the exception is caught, so no colour is set.
          int colorResId = Integer.MIN_VALUE;//colorid
          if (commandValues[6] == 1)
          {
        	iconResId = R.drawable.sms_noti_icon_notice;
        	colorResId = R.color.speed_limit_notification_notice;
          }
          else if (commandValues[6] == 2)
          {
            iconResId = R.drawable.sms_noti_icon_start;
            colorResId = R.color.speed_limit_notification_start;
          }
          else if (commandValues[6] == 3)
          {
            iconResId = R.drawable.sms_noti_icon_release;
            colorResId = R.color.speed_limit_notification_lift;
          }
          else if (commandValues[6] == 4)
          {
            iconResId = R.drawable.sms_noti_icon_setting_changed;
          }
          else if (commandValues[6] == 5)
          {
            iconResId = R.drawable.sms_noti_icon_other;
          }
          int noti_int = 0;
          // Only 1 to 3 is a valid id. Any other value leaves noti_int at 0, so nothing is posted,
          // although a PendingIntent with request code 0 is still created.
          if ((commandValues[5] > 0) && (commandValues[5] < 4))
          {
            noti_int = commandValues[5];
            AppLogger.debug("noti_int:" + noti_int);
            // A notification marked as another kind of change never updates the saved limit state.
            if (!isOtherChange) {
              saveSpeedLimitState(notificationInfo, commandValues, commandValues[6]);
            }
          }
          intent = new Intent(getApplicationContext(), SpeedLimitStateActivity.class);
          intent.putExtra("jp.norvemex.mb.dtm.INTENT_CANCEL_NOTIFICATION", true);
          AppLogger.debug("dbContentvalues._SmsCommandIntArray[0]:" + notificationInfo.smsCommandIntArray[0]);
          AppLogger.debug("dbContentvalues._DbId:" + notificationInfo.dbId);
          // Request code noti_int keeps one PendingIntent per notification id.
          PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), noti_int, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          if ((iconResId != 0) && (noti_int != 0))
          {
            // The id argument is entry 5, which here equals noti_int. The empty string becomes the
            // sub-text.
            Notification notification = buildNotification(texts, commandValues[5], iconResId, colorResId, pendingIntent, "", isOtherChange);
            if (notification != null) {
              try
              {
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if (commandValues[6] == 2)
                {
                  AppLogger.debug("制限中アイコンです");
                  // The state-2 notice cannot be swiped away.
                  notification.flags |= Notification.FLAG_ONGOING_EVENT;
                }
                // All three branches differ only in their log text: each one cancels the id equal
                // to noti_int before notify posts under that id again.
                if (noti_int == 1)
                {
                	AppLogger.debug("制限系通知です。");
                	notificationManager.cancel(1);
                }
                else if (noti_int == 2)
                {
                	AppLogger.debug("設定変更通知です。");
                	notificationManager.cancel(2);
                }
                else if (noti_int == 3)
                {
                	AppLogger.debug("その他通知です。");
                	notificationManager.cancel(3);
                }
                notificationManager.notify(noti_int, notification);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          }
        }
      }
      else
      {
        AppLogger.flush();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * State is written only for id 1. The database id and the entry-6 state value go into a
   * StringPair saved as pict_control_limit.dat.
   */
  private void saveSpeedLimitState(SessionData notificationInfo, int[] commandValues, int state)
  {
    if (commandValues[5] == 1) {
      StringPair limit = new StringPair();
      limit.first = String.valueOf(notificationInfo.dbId);
      limit.second = String.valueOf(state);
      saveToFile(limit, "pict_control_limit.dat");
    }
  }

  /**
   * texts must have at least two entries (ticker and title, then body). Otherwise an index
   * exception is thrown here and the outer catch in handleSpeedLimitData handles it. Because
   * auto-cancel is off, tapping the notification does not dismiss it. Dismissing it sends the
   * broadcast from createCancelIntent.
   */
  public Notification buildNotification(String[] texts, int notificationId, int iconResId, int colorResId, PendingIntent contentIntent, String extraText, boolean isOtherChange)
  {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
    builder.setSmallIcon(iconResId).setTicker(texts[0]).setContentTitle(texts[0]).setContentText(texts[1]).setContentIntent(contentIntent).setDeleteIntent(createCancelIntent(notificationId)).setSubText(extraText).setAutoCancel(false);
    
    int color = Integer.MIN_VALUE;
    Notification notification = null;
    try
    {
      color = getResources().getColor(colorResId);
    }
    catch (Resources.NotFoundException e) {}
    if (color != Integer.MIN_VALUE) {
      builder.setColor(color);
    }
    if (!isOtherChange){
      // 7 is DEFAULT_SOUND | DEFAULT_VIBRATE | DEFAULT_LIGHTS. A notification marked as another
      // kind of change gets lights only, with no sound or vibration.
      builder.setDefaults(7);
      notification = builder.build();
    }else{
      builder.setDefaults(Notification.DEFAULT_LIGHTS);
      notification = builder.build();
    }
    return notification;
  }
  
  /**
   * The action includes the id, so the cancel intent for each notification id is a separate
   * intent. With request code 0 this still gives a separate PendingIntent per id.
   */
  protected PendingIntent createCancelIntent(int notificationId)
  {
    Intent intent = new Intent(getApplicationContext(), SmsReceiver.class);
    intent.setAction("notification_cancelled" + notificationId);
    return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    AppLogger.flush();
    return null;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    AppLogger.flush();
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    AppLogger.flush();
  }
  
  @Override
  public void onHandleIntent(Intent intent)
  {
    // Any exception while reading the extras or posting the notification is printed, not rethrown,
    // so one bad intent does not stop the service.
    AppLogger.flush();
    try
    {
      if (intent != null)
      {
        SessionData notificationInfo = (SessionData)intent.getSerializableExtra("NotiService");
        boolean isOtherChange = intent.getBooleanExtra("other_change_flg", false);
        if (notificationInfo != null)
        {
          AppLogger.flush();
          handleSpeedLimitData(notificationInfo, isOtherChange);
        }
        else
        {
          AppLogger.flush();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
