/*
 * Dispatches broadcasts by action: boot, incoming SMS, a self-scheduled midnight alarm, date, time
 * and time-zone changes, replacement of this package, and a notification-cancelled action. The
 * time-related actions re-arm the next-midnight alarm through scheduleDailyAlarm and then check
 * whether notification 1 is out of its period. SMS parts are joined, and when the last sender
 * matches the configured maintenance address they go to Util.processReceivedSms and on to
 * SmsNotificationService. The helpers share one pattern: take the last stored control entry ID,
 * read that row of sms_reception_table, and open and close their own database helper each time;
 * those helpers are synchronized on the receiver instance.
 */
package jp.norvemex.mb.item;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.DatabaseHelper;
import jp.norvemex.mb.util.SessionData;
import jp.norvemex.mb.util.Util;

/**
 * SMS受信・日付変更等を受け取るブロードキャストレシーバー
 */
public class SmsReceiver extends BroadcastReceiver {
	/**
	 * 通知処理実行開始
	 */
	private void startNotificationService(Context context) {
		// 通知サービス開始
		Intent serviceIntent = new Intent(context, SmsNotificationService.class);
		// Starts the service with no extras, so on boot it gets no SessionData, unlike the SMS and
		// package-replaced paths; the IMSI check and the SMS notification services follow with the
		// arguments as they stand.
		context.startService(serviceIntent);
		Util.checkImsiChanged(context);
		Util.startNotificationServicesForSms(context, 3, 2);
	}

	/**
	 * 期間外となった制限通知を消去する
	 * 
	 * @param context
	 *            コンテキスト
	 * @param nid
	 *            NotificationID
	 */
	private synchronized void cancelStaleNotification(Context context, int nid) {
		AppLogger.flush();
		// 最終ピクトデータ取得
		String dbid = Util.getLastPictControlEntry(context);
		// Null, empty and "0" all mean there is no stored entry, so nothing is queried.
		if (dbid != null && !dbid.equals("") && !dbid.equals("0")) {
			// ピクトSMS情報DBアクセス準備
			// DB作成
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getReadableDatabase();

			// 最新情報取得
			String sql_str = "SELECT sms_command , sms_noti_icon_type , sms_reception_year FROM sms_reception_table where sms_reception_id = "
					+ dbid;
			// Only the first row is read: column 0 is the command and column 2 the year; column 1
			// is selected but not used here.
			Cursor cursor = db.rawQuery(sql_str, null);

			try {
				if (cursor.getCount() > 0) {
					// Eight-slot buffer that parseNotificationType fills from the command string;
					// slots 1 and 4 go with the year into the period check.
					int[] tmp = {0, 0, 0, 0, 0, 0, 0, 0};
					cursor.moveToFirst();
					String command = cursor.getString(0);
					int year = cursor.getInt(2);

					tmp = Util.parseNotificationType(command, tmp);
					// Outside the period, notification nid is cancelled and the control limits are
					// cleared, so a later date check finds no entry and returns at once.
					if (!Util.isWithinNotificationPeriod(context, year, tmp[1], tmp[4])) {
						AppLogger.flush();
						NotificationManager notificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(nid);

						// ピクトコントロールテーブルを削除
						Util.clearPictControlLimits(context);
					}
				}
			} catch (Exception e) {
				// Errors are only printed; finally still closes the cursor, database and helper in
				// that order.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				if (dh != null) {
					dh.close();
				}
			}
		}
	}

	/**
	 * Message For Maintenance(SMS)機能による制限開始通知
	 *
	 * @param context コンテキスト
	 * @param intent  インテント
	 */
	private void handleSmsReceived(Context context, Intent intent) {
		// The expected sender comes from the "MaintenanceFrom" preference; when missing or empty
		// the literal "157" is used instead.
		String mMaintenance_Str = Util.getPreferenceValue(context, "MaintenanceFrom");

		try
		{
			if( mMaintenance_Str == null || mMaintenance_Str.equals("") )
			{
				mMaintenance_Str = "157";
			} else {
				AppLogger.log("メンテナンス機能開始");
				AppLogger.log("maintenance_Str:" + mMaintenance_Str);
			}

			String str = "";
			Bundle bundle = intent.getExtras();
			str = "";
			if (bundle == null) {
				return;
			}
			// "pdus" holds one byte array per SMS part; the bodies of a multi-part message are
			// appended to str in the order received.
			Object[] data = (Object[]) bundle.get("pdus");
			SmsMessage[] smsMessage = new SmsMessage[data.length];
			SmsMessage mSmsMessage = null;
			String mOriginatingAddressPre = "";

			if( smsMessage.length > -1 )
			{
				for( int i = 0; i < data.length; i++ )
				{
					smsMessage[i] = SmsMessage.createFromPdu( (byte[]) data[i] );
					AppLogger.log("i = "+i);
					AppLogger.log( smsMessage[i].getOriginatingAddress() );
					AppLogger.log(mMaintenance_Str);

					String mOriginatingAddress = smsMessage[i].getOriginatingAddress();
					str += smsMessage[i].getMessageBody();

					// The first part is kept for its timestamp and is the message handed to
					// processReceivedSms.
					if( mSmsMessage == null )
					{
						mSmsMessage = smsMessage[i];
					}

					// 分割SMSの送信元アドレスの一致チェック(ログのみ)
					if( mOriginatingAddressPre != null && !mOriginatingAddressPre.equals("") )
					{
						if( mOriginatingAddressPre.equals(mOriginatingAddress) )
						{
							AppLogger.log("アドレスは同じです");
						} else {
							AppLogger.log("アドレスが違います");
						}
					}
					mOriginatingAddressPre = mOriginatingAddress;
				}
				// Only the sender of the last part is compared with the maintenance address; a
				// differing sender on earlier parts is logged, not rejected.
				if( mOriginatingAddressPre.equals(mMaintenance_Str) )
				{
					AppLogger.log("messages[i].getOriginatingAddress():"+mOriginatingAddressPre);
					AppLogger.log("OK");
					AppLogger.log("getTimestampMillis:"+mSmsMessage.getTimestampMillis());

					// 本文がないときは何もしない
					if( str == null || str.equals("") )
					{
						AppLogger.log("本文がありません");
						return;
					} else {
						AppLogger.log("messageBody:"+str);
					}

					// The service starts only when a SessionData comes back and its first command
					// value is nonzero.
					SessionData info = Util.processReceivedSms(context, mSmsMessage, str);

					if( info != null )
					{
						if( info.smsCommandIntArray[0] != 0 )
						{
							Intent serviceIntent = new Intent(context, SmsNotificationService.class);
							serviceIntent.putExtra("NotiService", info);
							context.startService(serviceIntent);
						}
					}
				} else {
					AppLogger.log("No");
					AppLogger.log("messages[i].getOriginatingAddress():"+mSmsMessage.getOriginatingAddress());
					// 一括送信以外SMSの処理(処理なし)
					return;
				}
			}
		}
		catch( Exception e ) {
			// Any failure while reading the PDUs or processing the message is printed and the
			// broadcast ends without starting the service.
			e.printStackTrace();
		}
	}

	/**
	 * メッセージ通知
	 * @param context コンテキスト
	 * @param dbid 受信ID
	 * @param other_change その他変更フラグ
	 */
	private synchronized void sendNotificationInfo(Context context,String dbid, boolean other_change) {
		AppLogger.flush();
		// Same guard as the other helpers: null, empty and "0" skip the lookup.
		if (dbid != null && !dbid.equals("") && !dbid.equals("0")) {
			// DB作成
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getReadableDatabase();

			String sql_str = "SELECT sms_command , sms_noti_icon_type , sms_reception_year , sms_reception_id FROM sms_reception_table where sms_reception_id = "+ dbid;
			Cursor cursor = db.rawQuery(sql_str, null);
			try {
				if (cursor.getCount() > 0) {
					int[] tmp = {0, 0, 0, 0, 0, 0, 0, 0};
					cursor.moveToFirst();
					String command = cursor.getString(0);
					// Column 3 carries the reception ID into SessionData alongside the parsed
					// array.
					long reception_id = cursor.getLong(3);

					tmp = Util.parseNotificationType(command, tmp);

					// SMSコマンドがない（対象外だった）場合は、その他のエラー通知を出す
					if (tmp[0] == 13) {
						AppLogger.log("SMSコマンドが対象外だったのでその他通知をだします");
						// When slot 0 equals 13, slots 5 to 7 are overwritten with 3, 5 and 6
						// before SessionData is built, so the service receives the
						// other-notification values.
						tmp[5] = 3;
						tmp[6] = 5;
						tmp[7] = 6;
					}

					SessionData info = new SessionData(tmp, reception_id);

					// The application context is used for both the intent and startService;
					// other_change travels as the "other_change_flg" extra.
					Intent serviceIntent = new Intent(context.getApplicationContext(), SmsNotificationService.class);
					serviceIntent.putExtra("NotiService", info);
					serviceIntent.putExtra("other_change_flg", other_change);
					context.getApplicationContext().startService(serviceIntent);
					AppLogger.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				if (dh != null) {
					dh.close();
				}
			}
		}
	}

	/**
	 * 制限開始・制限中でない場合のみNotificationを消す
	 * @param context
	 */
	private synchronized void removeRestrictionNotification(Context context) {
		//ピクトSMS情報DBアクセス準備
		//DB作成
		String dbid = Util.getLastPictControlEntry(context);
		AppLogger.log("dbid:"+dbid);
		// Same empty-entry guard as the other helpers; the stored ID is logged first either way.
		if (dbid != null && !dbid.equals("") && !dbid.equals("0")) {
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getReadableDatabase();

			// 最新情報取得
			String sql_str = "SELECT sms_command , sms_noti_icon_type , sms_reception_year FROM sms_reception_table where sms_reception_id = "+ dbid;
			Cursor cursor = db.rawQuery(sql_str, null);

			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Column 1 is sms_noti_icon_type; the control limits are cleared unless it
					// equals 2, and the notification itself is left alone here.
					if( cursor.getInt(1) != 2) {
						AppLogger.log("制限開始・制限中でないため消去します");
						Util.clearPictControlLimits(context);
					}
				}
     		} catch (Exception e) {
     			e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				if (dh != null) {
					dh.close();
				}
			}
		}
	}

	/**
	 * ALARM_DATE_CHANGED処理実行開始
	 */
	private void scheduleDailyAlarm(Context context) {
		// set alarm to 24:00(next day 00:00)
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		// Clearing AM_PM and HOUR moves to midnight today, then one day is added; at 15:30 on the
		// 10th this gives 00:00:00 on the 11th, with milliseconds kept from getInstance.
		calendar.set(Calendar.AM_PM, 0);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, 1);


		AppLogger.debug("alarm time = " + calendar.getTime());
		// set alarm
		Intent intent = new Intent("jp.norvemex.mb.dtm.ALARM_DATE_CHANGED");
		intent.setClass(context, SmsReceiver.class);
		// Request code 0 with the same action and class yields the same PendingIntent each time,
		// so every call replaces the pending alarm instead of adding another.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// From KitKat, set() may be delayed, so setExact keeps the fire time at midnight; RTC does
		// not wake a sleeping device.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pi);
		} else {
			am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pi);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Below Ice Cream Sandwich every broadcast is ignored.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			AppLogger.log("Android version < 4.0");
			return;
		}

		// Intentからアクションを受け取り
		AppLogger.flush();
		String action = intent.getAction();
		// A broadcast without an action does nothing beyond the flush above.
		if (action != null )
		{
			AppLogger.log("action:"+action);
			// ブートコンプリートを受け取った時
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				// 着信待受開始アラーム更新
				scheduleDailyAlarm(context);
				//通知サービス開始
				startNotificationService(context);
			} else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
				handleSmsReceived(context,intent);
			} else if ("jp.norvemex.mb.dtm.ALARM_DATE_CHANGED".equals(action)) {
				// 日付変更の通知処理
				AppLogger.flush();
				// 着信待受開始アラーム更新
				scheduleDailyAlarm(context);
				// 制限現在チェック通知処理
				cancelStaleNotification(context, 1);
			} else if  (action.equals("notification_cancelled1") ) {
				AppLogger.log("制限通知の削除が行われました");
				removeRestrictionNotification(context); //制限開始・制限中の場合のみNotificationを消す

			} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
				AppLogger.log("パッケージが変更されました");
				// 着信待受開始アラーム更新
				scheduleDailyAlarm(context);
				try {
					// Here only null and empty are rejected; an entry of "0" is passed on and
					// sendNotificationInfo's own guard drops it.
					String dbid = Util.getLastPictControlEntry(context.getApplicationContext());
					//ピクトデータを取得し
					if (dbid != null && !dbid.equals("")) {
						//ピクトステータスを送信する
						AppLogger.log("制限ピクトデータがあります");
						sendNotificationInfo(context, dbid, false);
					}else {
						// 例外ケース処理
						AppLogger.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				// ACTION_DATE_CHANGED, ACTION_TIME_CHANGED, ACTION_TIMEZONE_CHANGEDの通知処理
				// 着信待受開始アラーム更新
				scheduleDailyAlarm(context);
				// ACTION_DATE_CHANGEDの通知処理(現在チェックのみ)
				cancelStaleNotification(context, 1);
			} else
			{
				// 例外ケース処理
				AppLogger.flush();
			}
		}
	}
}
