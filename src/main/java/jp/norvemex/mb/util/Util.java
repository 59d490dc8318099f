/*
 * Static helpers for an Android app: version-update checks, SIM change detection, sign-in through
 * the AccessToken client, turning URLs into Intents, cache files, HTTP connection setup, and
 * getters and setters over preference overrides. The largest part handles command SMS.
 * processReceivedSms pulls a bracketed code from the end of the body, and the chain from
 * parseNotificationType to parseMvnoDigit4 turns it into an eight-slot int array.
 * isSmsNewerThanLatest and isWithinNotificationPeriod then decide whether a row goes into
 * sms_reception_table. startPictNotificationService and startNotificationServicesForSms later
 * re-read rows and start SmsNotificationService, while pict_control_limit.dat names one row that
 * the trimming and bulk-delete paths spare. Most methods that change the table are static
 * synchronized, so they share the class lock and run one at a time.
 */
package jp.norvemex.mb.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.dtm.R;
import jp.norvemex.mb.dtm.ZoneWebViewActivity;
import jp.norvemex.mb.dtm.ZoneWhiteWebViewActivity;
import jp.norvemex.mb.item.SmsNotificationService;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Util {
	/**
	 * Array resource ids indexed by notification type minus one. getNotificationArrayResId picks
	 * from this table when slot 2 of the command array is 1, so type 1 maps to index 0 and type 13
	 * to index 12.
	 */
	private static final int personalSmsArrayIds[] = {R.array.read_personal_sms_one, R.array.read_personal_sms_two,
		R.array.read_personal_sms_three, R.array.read_personal_sms_four, R.array.read_personal_sms_five,
		R.array.read_personal_sms_six, R.array.read_personal_sms_seven, R.array.read_personal_sms_eight,
		R.array.read_personal_sms_nine, R.array.read_personal_sms_ten, R.array.read_personal_sms_eleven,
		R.array.read_personal_sms_twelve, R.array.read_personal_sms_thirteen};

	/**
	 * Same layout as personalSmsArrayIds; chosen when slot 2 of the command array is 2.
	 */
	private static final int corporateSmsArrayIds[] = {R.array.read_corporation_sms_one, R.array.read_corporation_sms_two,
		R.array.read_corporation_sms_three, R.array.read_corporation_sms_four, R.array.read_corporation_sms_five,
		R.array.read_corporation_sms_six, R.array.read_corporation_sms_seven, R.array.read_corporation_sms_eight,
		R.array.read_corporation_sms_nine, R.array.read_corporation_sms_ten, R.array.read_corporation_sms_eleven,
		R.array.read_corporation_sms_twelve, R.array.read_corporation_sms_thirteen};

	public static String getDeviceModel(Context context) {
		return AppUtils.getDeviceModel(context);
	}
	/**
	 * Reads the override key that setMobileResearchUrl writes, passing the bundled string resource
	 * as the fallback.
	 */
	public static String getMobileResearchUrl(Context context) {
		return AppUtils.getPrefString(context, "debug_mobile_research_url", context.getString(R.string.mobile_research_url));
	}
	/**
	 * Decides whether to prompt for an app update. Example: installed 10, latest 12, last notified
	 * 11 gives true. Once 12 is stored as notified it gives false, unless the stored minimum is
	 * above 10, which returns true on every call.
	 */
	public static boolean isUpdateNotificationNeeded(Context context) {
		int currentVersionCode = getAppVersionCode(context);
		AppLogger.info("currentVersionCode: " + currentVersionCode);

	    // getAppVersionCode returns 0 when the package lookup fails, so no prompt is made without
	    // a known installed version.
	    if (currentVersionCode == 0) {
	    	return false;
	    }

	    // The notified marker is read from the "pref" file, while the latest and minimum versions
	    // come from the default preferences; this method only reads notified_latest_version_code
	    // and never writes it.
	    SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS);
	    int latestVersionCode = getLatestZoneVersionCode(context);
	    int lastNotifiedVersion = pref.getInt("notified_latest_version_code", 0);
	    AppLogger.info("latestVersionCode: " + latestVersionCode + ", lastNotifiedVersion: " + lastNotifiedVersion);

	    // バージョンが最小バージョンを下回っている場合は無条件に通知
	    if (isVersionBelowMinimum(context)) {
	    	return true;
	    }

	    // 最新バージョンが現在のバージョンより新しい場合　かつ　最後に通知したバージョンと最新バージョンが異なる場合に通知
	    if (latestVersionCode > currentVersionCode && lastNotifiedVersion != latestVersionCode) {
	    	return true;
	    }
		return false;
	}

	/**
	 * 現在のバージョンが最小バージョンを下回っているかを返します。
	 *
	 * @param context
	 * @return 最小バージョンを下回っている場合はtrue、そうでない場合はfalse
	 */
	public static boolean isVersionBelowMinimum(Context context) {
		// Both values default to 0, so with no stored minimum the result is false for any
		// installed version.
		int currentVersionCode = getAppVersionCode(context);
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
	    int minimalVersionCode = defaultPref.getInt("zone_pref_ver_min", 0);
	    return minimalVersionCode > currentVersionCode;
	}
	/**
	 * Returns 0 when zone_pref_ver_latest was never stored, which makes the newer-version test in
	 * isUpdateNotificationNeeded false.
	 */
	public static int getLatestZoneVersionCode(Context context) {
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
	    return defaultPref.getInt("zone_pref_ver_latest", 0);
	}
	/**
	 * Compares the SIM's subscriber id with the one saved in "pref" and returns true only when a
	 * saved id exists and differs. The first sighting only stores the id, and a missing or empty
	 * SIM id changes nothing. On a change it resets the terms-agreed flag, cancels all
	 * notifications, empties the pict control file and zeroes the stored IMSI of every SMS row.
	 * Because both start* methods skip rows whose IMSI is 0, messages received on the old SIM are
	 * then ignored.
	 */
	public static boolean checkImsiChanged(Context context) {
		boolean changed = false;
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		String imsiOfSim = null;
		if (telManager != null) {
			imsiOfSim = telManager.getSubscriberId();
		}
		String imsiInPreference = pref.getString("imsi", null);
		AppLogger.info("IMSI of SIM: " + imsiOfSim + ", IMSI in preference: " + imsiInPreference);
		if (imsiOfSim == null || imsiOfSim.equals("")) {
			return false;
		} else if (imsiOfSim.equals(imsiInPreference)) {
			return false;
		} else if (imsiInPreference == null) {
			// No saved id yet: record this one without treating it as a change.
			edit.putString("imsi", imsiOfSim);
			edit.commit();
			changed = false;
		} else {
			edit.putString("imsi", imsiOfSim);
			// 利用規約の同意をリセット
			edit.putBoolean("terms_of_use_agreed_flag-2", false);
			edit.commit();
			changed = true;
		}
		// The cleanups run after the commit. Each one catches and logs its own failures, so the
		// method still returns true.
		if (changed) {
			cancelAllNotifications(context);
			clearPictControlLimits(context);
			resetSmsImsi(context);
		}
		return changed;
	}
	/**
	 * Same test as isDataConnectionAvailable without the logging; false when no network is active.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getActiveNetworkInfo() != null) {
			return manager.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}
	/**
	 * Takes the instance from AccessToken.getInstance and initialises it on every call with the
	 * client id and secret from string resources and the callback scheme.
	 */
	public static AccessToken getSbidClient(Context context) {
		String clientId = context.getString(R.string.sbid_sso_client_id);
		String clientSecret = context.getString(R.string.sbid_sso_client_secret);
		PreferenceManager.getDefaultSharedPreferences(context);
		AccessToken client = AccessToken.getInstance();
		client.initialize(context, clientId, clientSecret, "zone-sso-callback://");
		return client;
	}
	public static String getSbidScope(Context context) {
		return AppUtils.getAuthScope(context);
	}
	/**
	 * Tries a silent refresh when the token is not valid, and starts the interactive authorize
	 * flow only if that refresh throws SsoException. The prompt is just "consent" when force login
	 * is not flagged and the active network is mobile; otherwise it is "login consent". A valid
	 * token means nothing happens.
	 */
	public static void requestSbidLogin(Context context) {
		AccessToken sbidClient = Util.getSbidClient(context);
		if (!sbidClient.isValid()) {
			try {
				sbidClient.refreshToken();
			} catch (SsoException e) {
				AppLogger.error("SBID SSO error: " + SsoException.getErrorMessage(e.getMessage(), e.getDetail()));
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				boolean isForceLogin = pref.getBoolean("sbid_auth_need_force_login", false);
				// 強制ログイン不要かつモバイル回線接続中の場合は同意のみを求める
				String[] sbidPrompt = ((!isForceLogin) && Util.isCellularDataConnection(context)) ?
						new String[] {"consent"} : new String[] {"login consent"};
				sbidClient.authorize(null, sbidPrompt, new String[] {Util.getSbidScope(context)});
			}
		}
	}
	public static boolean isDataConnectionAvailable(Context context) {
		// データ通信が確立しているかをチェック
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
		boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		if (connected) {
			AppLogger.info("data connection available.");
		} else {
			AppLogger.info("data connection not available!");
		}
		return connected;
	}

	/**
	 * 現在アプリがインストールされているバージョンを返します。
	 *
	 * @param context
	 * @return 現在インストールされているバージョン
	 */
	public static int getAppVersionCode(Context context) {
		// Returns 0 when the package lookup fails; isUpdateNotificationNeeded treats 0 as "version
		// unknown".
		PackageManager packageManager = context.getPackageManager();
		int appVersionInt = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVersionInt = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionInt;
	}

	/**
	 * Cancels only the notification posted with id 4; cancelNotificationType5 does the same for id
	 * 5.
	 */
	public static void cancelNotificationType4(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(4);
	}
	public static void cancelNotificationType5(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(5);
	}
	/**
	 * Builds the notice window in the current year of the Asia/Tokyo zone.
	 */
	public static boolean shouldNotifyForMonth(Context context, int claimMonthInt, int contractClass) {
		Time time = new Time("Asia/Tokyo");
		time.setToNow();
		int currentYear = time.year;
		return isWithinNotificationPeriod(context, currentYear, claimMonthInt, contractClass);
	}
	/**
	 * Returns true when today in Asia/Tokyo falls inside the notice window for a claim month (1 to
	 * 12) and a contract class, which callers take from slots 1 and 4 of a command array. Classes
	 * 1 and 2 run from day 11 or day 21 of the previous month to day 10 or day 20 of the claim
	 * month. Class 3 covers the whole claim month, and any other class returns true at once.
	 * Example: class 1 with claim month 3 gives month 2 day 11 to month 3 day 10; both ends are
	 * included.
	 */
	public static boolean isWithinNotificationPeriod(Context context, int currentYear, int claimMonthInt, int contractClass) {
		Time time = new Time("Asia/Tokyo");
		time.setToNow();
		int monthIntStart;
		int monthIntEnd;
		int dayStart;
		int dayEnd;
		if (contractClass == 1) {
			monthIntStart = claimMonthInt - 1;
			monthIntEnd = claimMonthInt;
			dayStart = 11;
			dayEnd = 10;
		} else if (contractClass == 2) {
			monthIntStart = claimMonthInt - 1;
			monthIntEnd = claimMonthInt;
			dayStart = 21;
			dayEnd = 20;
		} else if (contractClass == 3) {
			dayStart = 1;
			dayEnd = getDaysInMonth(currentYear, claimMonthInt);
			monthIntStart = claimMonthInt;
			monthIntEnd = claimMonthInt;
		} else {
			AppLogger.log("請求が70群、80群、それ以外なのでその他通知を出す");
			return true;
		}
		// A non-empty MaintenanceClosingDate preference replaces the window for classes 1 to 3.
		// The window then runs from that day of the previous month to the day before it in the
		// claim month. Example: value 15 with claim month 6 gives month 5 day 15 to month 6 day
		// 14.
		try {
			String maintenance_Str = getPreferenceValue(context, "MaintenanceClosingDate");
			if (maintenance_Str == null || maintenance_Str.equals("")) {
				AppLogger.log("メンテンス機能を使用しません");
			} else {
				monthIntStart = claimMonthInt - 1;
				monthIntEnd = claimMonthInt;
				dayStart = Integer.parseInt(maintenance_Str);
				dayEnd = dayStart - 1;
				// 締日が1日の場合は前月の末日を終了日とする
				if (dayEnd == 0) {
					// With claim month 1 the month passed is 0, which the lenient Calendar in
					// getDaysInMonth reads as December of the prior year; monthIntEnd 0 is then
					// rolled to 12 below.
					dayEnd = getDaysInMonth(currentYear, claimMonthInt - 1);
					monthIntEnd = claimMonthInt - 1;
				}
				AppLogger.log("メンテナンス機能開始");
				AppLogger.log("maintenance_Str:" + maintenance_Str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Time.month runs 0 to 11, unlike the 1-to-12 months above. timeStr adds 1 only for the
		// log, and calNow passes the month unchanged to Calendar, which is also 0-based.
		int yearInt = time.year;
		int monthInt = time.month;
		int dayInt = time.monthDay;

		AppLogger.log("端末内の月:" + monthInt);
		AppLogger.log("SMS指定請求月:" + claimMonthInt);
		AppLogger.log("monthIntStart:" + monthIntStart);
		AppLogger.log("monthIntEnd:" + monthIntEnd);
		AppLogger.log("dayStart:" + dayStart);
		AppLogger.log("dayEnd:" + dayEnd);

		// The window is built in currentYear, which may be a stored claim year rather than this
		// year; only today's date comes from the device clock.
		int yearIntStart = currentYear;
		int yearIntEnd = currentYear;
		// Month 0 means the month before January, so it is rolled to 12 of the previous year.
		// Example: class 2 with claim month 1 gives month 12 day 21 of the prior year to month 1
		// day 20.
		if (monthIntStart == 0) {
			monthIntStart = 12;
			yearIntStart = currentYear - 1;
		}
		if (monthIntEnd == 0) {
			monthIntEnd = 12;
			yearIntEnd = currentYear - 1;
		}
		String smsStart = yearIntStart + "-" + monthIntStart + "-" + dayStart;
		String smsEnd = yearIntEnd + "-" + monthIntEnd + "-" + dayEnd;
		String timeStr = yearInt + "-" + (monthInt + 1) + "-" + dayInt;

		AppLogger.log("smsStart:" + smsStart);
		AppLogger.log("smsEnd:" + smsEnd);
		AppLogger.log("timeStr:" + timeStr);

		boolean isWithinPeriod = false;
		try {
			TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");

			// clear() zeroes the time fields so the three calendars compare on the date alone; 1
			// is subtracted from the window months because Calendar months are 0-based.
			Calendar calStart = Calendar.getInstance();
			calStart.clear();
			calStart.setTimeZone(tz);
			calStart.set(yearIntStart, monthIntStart -1 , dayStart, 0, 0, 0);

			Calendar calEnd = Calendar.getInstance();
			calEnd.clear();
			calEnd.setTimeZone(tz);
			calEnd.set(yearIntEnd, monthIntEnd -1 , dayEnd, 0, 0, 0);


			Calendar calNow = Calendar.getInstance();
			calNow.clear();
			calNow.setTimeZone(tz);
			calNow.set(yearInt, monthInt , dayInt, 0, 0, 0);

			int compare = calNow.compareTo(calStart);
			if (compare == 0) {
				AppLogger.log("端末時刻と開始は同じ日時です");
			} else if (compare > 0) {
				AppLogger.log("端末時刻は開始より進んでいます");
			} else {
				AppLogger.log("端末時刻は開始より遅れています");
			}

			compare = calNow.compareTo(calEnd);
			if (compare == 0) {
				AppLogger.log("端末時刻と締日は同じ日時です");
			} else if (compare > 0) {
				AppLogger.log("端末時刻は締日より進んでいます");
			} else {
				AppLogger.log("端末時刻は締日より遅れています");
			}

			// Both bounds are inclusive, so the first and last day of the window count as inside.
			if (calNow.compareTo(calStart) >= 0 && calNow.compareTo(calEnd) <= 0) {
				AppLogger.log("請求月内です　通知を行います");
				isWithinPeriod = true;
			} else {
				AppLogger.log("当月より前か当月より何か月も先です　通知を表示せず、履歴のみ書き込みます");
				isWithinPeriod = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isWithinPeriod;
	}

	/**
	 * Picks the string-array resource for a parsed command. Slot 2 chooses the personal (1) or
	 * corporate (2) table, and slot 0 minus 1 is the index, so slot 0 must be 1 to 13. Only when
	 * slot 2 is neither value does type 13 fall back to the thirteenth personal array; anything
	 * else returns 0.
	 */
	public static int getNotificationArrayResId(int[] actInt) {
		int arrayResId = 0;
		int cmdNotiTypeInt = actInt[0];
		AppLogger.log("cmdNotiTypeInt:" + cmdNotiTypeInt);
		if (actInt[2] == 1) {
			arrayResId = personalSmsArrayIds[cmdNotiTypeInt - 1];
		} else if (actInt[2] == 2) {
			arrayResId = corporateSmsArrayIds[cmdNotiTypeInt - 1];
		} else if (cmdNotiTypeInt == 13) {
			arrayResId = R.array.read_personal_sms_thirteen;
		}
		return arrayResId;
	}

	/**
	 * Writes one row for a received SMS. The row holds the current Tokyo year as claim year, the
	 * sender, timestamp, body, command string, slots 5 to 7 of the command array and the SIM's
	 * subscriber id. pictFlag is 1 for a new SMS and 2 otherwise. Returns the new row id, or 0
	 * when context is null or the insert fails; handleSmsCommand treats only ids of 1 or more as
	 * success.
	 */
	private static synchronized long insertSmsReception(Context context,
			SmsMessage msg, String body, String smsCommandStr,
			int[] smsCommandIntArray, boolean isNewSms) {
		try {
			if (context == null) {
				throw new NullPointerException();
			}

			String addressStr = msg.getOriginatingAddress();
			long timeLong = msg.getTimestampMillis();

			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Time time = new Time("Asia/Tokyo");
			time.setToNow();
			int claimYearInt = time.year;
			int pictFlag = 2;
			if (isNewSms) {
				pictFlag = 1;
			}
			ContentValues values = SmsTransaction.createValues(claimYearInt, timeLong, addressStr, body,
					smsCommandStr, smsCommandIntArray[5], smsCommandIntArray[6], smsCommandIntArray[7],
					 telManager.getSubscriberId(), pictFlag, 2);

			AppLogger.flush();
			long dbId = 0;
			boolean result = false;
			SmsTransaction transaction = null;
			// The transaction is ended in finally with the success flag, so a failed insert ends
			// it with false.
			try {
				transaction = new SmsTransaction(context, true);
				dbId = transaction.insert("sms_reception_table", values);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (transaction != null) {
					transaction.endTransaction(result);
				}
			}
			if (result) {
				AppLogger.log("dbId:" + dbId);
				return dbId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * A forced update drops the cancel button and makes the dialog non-cancelable, leaving OK as
	 * the only way to close it.
	 */
	public static AlertDialog createUpdateDialog(Activity activity, boolean forceUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.update_available_title);
		builder.setMessage(R.string.update_available_detail);
		builder.setPositiveButton(R.string.ok, new UpdateDialogOkListener(activity));
		if (forceUpdate) {
			builder.setCancelable(false);
		} else {
			builder.setNegativeButton(R.string.cancel, new UpdateDialogCancelListener());
		}
		return builder.create();
	}

	/**
	 * Entry point for an incoming SMS. Returns a SessionData only when a command was found, passed
	 * the checks in handleSmsCommand and was stored. A null message, a body without a trailing
	 * command, or any exception gives null.
	 */
	public static SessionData processReceivedSms(Context context, SmsMessage msg, String body) {
		SessionData notiInfo = null;
		if (msg != null) {
			int[] actInt = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
			String addressStr = msg.getOriginatingAddress();
			long timeLong = msg.getTimestampMillis();
			AppLogger.log("addressStr:" + addressStr);
			AppLogger.log("timeLong:" + timeLong);
			AppLogger.log("bodyStr:" + msg);
			try {
				// 本文末尾の [コマンド] を取り出す
				Matcher matcher = Pattern.compile("\\[([0-9A-Za-z][A-L][0-9A-Za-z]{3,})\\]$").matcher(body);
				// The pattern needs at least five characters inside the brackets, with an
				// uppercase A to L in second place. Example: a body ending in "[AC1112]" yields
				// "AC1112", which is cut to "AC111". Exactly six characters are cut to five; seven
				// or more pass through as they are.
				if (matcher.find()) {
					String smsCommandStr = matcher.group(1);
					AppLogger.log("smsCommand:" + smsCommandStr);
					if (smsCommandStr.length() == 6) {
						AppLogger.log("SMSコマンド文字数は[と]を抜かすと6文字以上です");
						smsCommandStr = smsCommandStr.substring(0, 5);
					} else if (smsCommandStr.length() == 5) {
						AppLogger.log("SMSコマンド文字数は[と]を抜かすと5文字です");
					}
					notiInfo = handleSmsCommand(context, actInt, msg, body, smsCommandStr);
				} else {
					AppLogger.log("SMSコマンド正規表現にマッチしないため流します");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return notiInfo;
	}

	/**
	 * Stores the SMS only if it is newer than every stored row, parses to a type other than 13 and
	 * falls inside its notice window; the result then carries the new row id. Afterwards, whatever
	 * happened, it counts rows with sms_validity_flg 1 and trims any surplus over 50, oldest
	 * first. Example: 53 valid rows gives deleteExcessSms the oldest id and a count of 3.
	 */
	private static SessionData handleSmsCommand(Context context, int[] actInt, SmsMessage msg, String body, String smsCommandStr) {
		int count = 0;
		long timeLong = msg.getTimestampMillis();
		// Fills actInt in place; slot 1 is the claim month and slot 4 the contract class passed to
		// shouldNotifyForMonth.
		int[] smsCommandIntArray = parseNotificationType(smsCommandStr, actInt);
		AppLogger.log("smsCommandInt:" + smsCommandIntArray);
		SessionData notiInfo;
		if (isSmsNewerThanLatest(context, timeLong) && smsCommandIntArray[0] != 13
				&& shouldNotifyForMonth(context, smsCommandIntArray[1], smsCommandIntArray[4])) {
			AppLogger.log("通知を出します");
			AppLogger.log("smsCommandIntArray:" + smsCommandIntArray);
			try {
				long dbId = insertSmsReception(context, msg, body, smsCommandStr, smsCommandIntArray, true);
				if (1L <= dbId) {
					notiInfo = new SessionData(smsCommandIntArray, dbId);
				} else {
					notiInfo = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				notiInfo = null;
			}
		} else {
			notiInfo = null;
		}
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Rows come oldest first, so the first row's id is where trimming starts. On an empty
		// result getInt throws, the exception is logged and count stays 0, so nothing is trimmed.
		Cursor c = db.rawQuery("SELECT sms_reception_id FROM sms_reception_table where sms_validity_flg = 1 order by sms_reception_time",
				null);
		int oldestDbId = 0;
		try {
			c.moveToFirst();
			oldestDbId = c.getInt(0);
			count = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		// 有効な受信履歴は最大50件まで残す
		if (50 < count) {
			deleteExcessSms(context, oldestDbId, count - 50);
		}
		return notiInfo;
	}

	/**
	 * Builds the request body from the phone number and the SIM serial, turning null into "". The
	 * jni1 output is split on "&": the first part without its HASH= prefix is the hash, and the
	 * second without KEY= is the encryption item. omitHash leaves hashItem out. Any failure is
	 * logged, and the object is returned as far as it was filled.
	 */
	public static JSONObject createEncryptionRequestJson(Context context, boolean omitHash) {
		JSONObject json = new JSONObject();
		try {
			String msn = getPhoneNumber(context);
			String iccid = getSimSerialNumber(context);
			if (msn == null) {
				msn = "";
			}
			if (iccid == null) {
				iccid = "";
			}
			AppLogger.log("post msn", msn);
			AppLogger.log("post iccid", iccid);
			String[] parts = jni1(msn, iccid).split("&");
			String hashItem = parts[0].replaceFirst("HASH=", "");
			json.put("encryptionItem", parts[1].replaceFirst("KEY=", ""));
			json.put("version", "1.0.0");
			if (!omitHash) {
				json.put("hashItem", hashItem);
			}
		} catch (Exception e) {
			AppLogger.log("post json", e.toString());
		}
		return json;
	}

	/**
	 * Walks stored SMS rows newest first, skipping rows whose IMSI was zeroed by resetSmsImsi. It
	 * acts on the first in-window row whose slot 6 equals delete or setting. A delete match stops
	 * the walk without starting anything; a setting match starts SmsNotificationService with that
	 * row and stops. So at most one service start happens per call, and nothing runs below Android
	 * 4.0.
	 */
	public static synchronized void startPictNotificationService(Context context, int delete, int setting) {
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			AppLogger.log("Android version < 4.0");
			return;
		}
		AppLogger.flush();
		try {
			SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
			// The default "imsi" lets a missing key proceed; only an explicitly stored empty value
			// skips the walk.
			String imsi = pref.getString("imsi", "imsi");

			if (imsi == null || imsi.equals("")) {
				AppLogger.flush();
			} else {
				long dbId = 0;

				DatabaseHelper dbHelper = new DatabaseHelper(context.getApplicationContext().getApplicationContext());
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				Cursor c = db.rawQuery("SELECT * FROM sms_reception_table where sms_reception_imsi <> 0 order by sms_reception_time desc ", null);
				try {
					c.moveToFirst();
					for (int i = 0; i < c.getCount(); i++) {
						AppLogger.log("i:" + i);

						dbId = c.getLong(0);
						int claimYearInt = c.getInt(1);
						String actStr = c.getString(5);
						int[] actInt = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
						actInt = parseNotificationType(actStr, actInt);
						// Later characters can turn slot 0 into 13 while slots 5 and 6 keep the
						// first letter's values, so they are reset here to the values
						// parseNotificationType gives type 13.
						if (actInt[0] == 13) {
							actInt[5] = 3;
							actInt[6] = 5;
						}
						AppLogger.log("smsDbId:" + dbId);
						SessionData notiInfo = new SessionData(actInt, dbId);
						// Slot 0 stays 0 only when parsing could not read the first character, for
						// example with an empty command string.
						if (notiInfo.smsCommandIntArray[0] != 0) {
							// The row's stored claim year, not the current one, is used to build
							// the window.
							if (isWithinNotificationPeriod(context, claimYearInt, actInt[1], actInt[4])) {
								if(actInt[6] == delete){
									AppLogger.log("制限解除ピクトです");
									break;
								} else if (actInt[6] == setting) {
									AppLogger.log("制限開始・制限中ピクトです");
									AppLogger.log("サービス起動");
									Intent intent = new Intent(context.getApplicationContext(), SmsNotificationService.class);
									intent.putExtra("NotiService", notiInfo);
									context.getApplicationContext().startService(intent);
									break;
								} else {
									AppLogger.log("上記以外です");
								}
							} else {
								AppLogger.log("請求月が正しくないものは通知しません");
							}
						} else {
							AppLogger.flush();
						}
						c.moveToNext();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
					if (db != null) {
						db.close();
					}
					if (dbHelper != null) {
						dbHelper.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts SmsNotificationService for the row named by the last pict control entry. Rows whose
	 * slot 5 is 3 start it regardless of the notice window; other rows must fall inside it.
	 * Nothing runs below Android 4.0, when no entry is stored, or when the stored IMSI is empty.
	 */
	public static synchronized void startNotificationServicesForSms(Context context, int delete, int setting) {
		if( Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			AppLogger.log("Android version < 4.0");
			return;
		}
		AppLogger.flush();
		try {
			SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
			String imsi = pref.getString("imsi", "imsi");
			String pictControlEntry = getLastPictControlEntry(context);
			String smsArray[] = null;
			String smsIDs = "";
			ArrayList<String> smsIDList = new ArrayList<String>();
			if(pictControlEntry != null){
				smsIDList.add(String.valueOf(pictControlEntry));
			}
			if(smsArray != null && smsArray.length != 0){
				smsIDList.add(smsArray[smsArray.length - 1]);
			}
			// Joins the collected ids with commas for the IN clause; a single entry gives a single
			// id.
			for (String id : smsIDList) {
				if(smsIDs.length() != 0){
					smsIDs += ",";
				}
				smsIDs += id;
			}
			if (smsIDs.length() == 0 || imsi == null || imsi.equals("")) {
				AppLogger.flush();
			} else {
				long dbId = 0;

				DatabaseHelper dbHelper = new DatabaseHelper(context.getApplicationContext().getApplicationContext());
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				Cursor c = db.rawQuery("SELECT * FROM sms_reception_table where sms_reception_imsi <> 0 AND sms_reception_id IN ("
						+ smsIDs + ")", null);
				try {
					while (c.moveToNext()) {
						dbId = c.getLong(0);
						int claimYearInt = c.getInt(1);
						String actStr = c.getString(5);
						int[] actInt = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
						actInt = parseNotificationType(actStr, actInt);
						if (actInt[0] == 13) {
							actInt[5] = 3;
							actInt[6] = 5;
						}
						AppLogger.log("smsDbId:" + dbId);
						SessionData notiInfo = new SessionData(actInt, dbId);
						if (notiInfo.smsCommandIntArray[0] != 0) {
							// 請求月判定を制限中以外に条件分岐させる
							if (actInt[5] == 3 || isWithinNotificationPeriod(context, claimYearInt, actInt[1], actInt[4])) {
								AppLogger.info("サービス起動");
								Intent intent = new Intent(context.getApplicationContext(), SmsNotificationService.class);
								intent.putExtra("NotiService", notiInfo);
								context.getApplicationContext().startService(intent);
							} else {
								AppLogger.log("請求月が正しくないものは通知しません");
							}
						} else {
							AppLogger.flush();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
					if (db != null) {
						db.close();
					}
					if (dbHelper != null) {
						dbHelper.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes object with Java serialization into an app-private file, replacing any earlier
	 * content. Errors are logged and swallowed, so callers cannot tell whether the write
	 * succeeded.
	 */
	public static void saveObject(Context context, Object object, String filename) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads back what saveObject wrote. Returns null when the file is missing, when
	 * deserialisation fails, or when null itself was stored, as clearPictControlLimits does.
	 */
	public static Object readObjectFromFile(Context context, String filename) {
		Object object = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = context.openFileInput(filename);
			ois = new ObjectInputStream(fis);
			object = ois.readObject();
		} catch (FileNotFoundException e) {
			// ファイルが無い場合は null を返す
		} catch (Exception e) {
			AppLogger.log("error");
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return object;
	}
	/**
	 * month is 1-based; for example, month 2 of a leap year gives 29. The default Calendar is
	 * lenient, so month 0 becomes December of the previous year, which the closing-day-1 case in
	 * isWithinNotificationPeriod relies on.
	 */
	public static int getDaysInMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Google Analyticsにイベントを送信します。
	 *
	 * @param context
	 * @param category カテゴリ
	 * @param action アクション
	 * @param label ラベル
	 */
	public static void sendTrackingEvent(Context context, String category, String action, String label) {
		// The event value is null, so only category, action and label are sent.
		EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, null).build());
	}

	/**
	 * Only checks that an access token is stored, not that it is still valid; requestSbidLogin is
	 * the method that checks validity.
	 */
	public static boolean hasSbidSession(Context context) {
		AccessToken sbidClient = Util.getSbidClient(context);
		return sbidClient.getAccessToken() != null;
	}

	/**
	 * apply() writes the file asynchronously; reads made right afterwards already see the removals
	 * in memory.
	 */
	public static void clearSbidPreferences(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove("sbif_closed_price");
		edit.remove("sbif_closed_price_date");
		edit.remove("sbif_unclosed_price");
		edit.remove("sbif_unclosed_price_date");
		edit.remove("sbif_summary_updated");
		// ログイン失敗関係の状態もリセットする
		edit.remove("sbid_auth_last_error_status");
		edit.remove("sbid_auth_last_error_description");
		edit.apply();
	}
	/**
	 * True only for a TYPE_MOBILE active network; Wi-Fi or no network gives false, which makes
	 * requestSbidLogin ask for a full login.
	 */
	private static boolean isCellularDataConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
		boolean cellular = false;
		if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			cellular = true;
			AppLogger.info("cellular data connection.");
		} else {
			AppLogger.info("other data connection!");
		}
		return cellular;
	}

	/**
	 * Creates files/top_webview_cache on first use and returns null if the directory cannot be
	 * made; getCacheFile checks for that null.
	 */
	private static File getTopWebViewCacheDir(Context context) {
		File cacheDir = new File(context.getFilesDir(), "top_webview_cache");
		if (cacheDir.exists() && cacheDir.isDirectory()) {
			return cacheDir;
		} else {
			boolean result = cacheDir.mkdir();
			if (result) {
				return cacheDir;
			} else {
				return null;
			}
		}
	}

	/**
	 * Deletes only the entries directly inside the cache directory; File.delete does not remove a
	 * directory that still has content.
	 */
	public static void clearTopWebViewCache(Context context) {
		File cacheDir = getTopWebViewCacheDir(context);
		File[] files = cacheDir.listFiles();
		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * Percent-encodes every character other than ASCII letters and digits as the uppercase hex of
	 * its UTF-8 bytes, copying the runs between matches unchanged. Example: "a b/é" becomes
	 * "a%20b%2F%C3%A9". Null returns null, and a string with nothing to encode is returned as
	 * given.
	 */
	public static String encodeSpecialChars(String input) {
		if (input == null) {
			return null;
		}

		Pattern pattern = Pattern.compile("[^0-9A-Za-z]");
		Matcher matcher = pattern.matcher(input);
		if (! matcher.find()) {
			return input;
		}

		StringBuilder builder = new StringBuilder();
		int seek = 0;
		while (true) {
			builder.append(input.subSequence(seek, matcher.start()));
			String matched = matcher.toMatchResult().group();
			// b & 0xFF turns negative Java bytes into 0 to 255, so %02X always prints two hex
			// digits.
			for (byte b : matched.getBytes(Charset.forName("UTF-8"))) {
				builder.append(String.format("%%%02X", b & 0xFF));
			}
			seek = matcher.end();
			if (! matcher.find()) {
				break;
			}
		}
		builder.append(input.subSequence(seek, input.length()));
		return builder.toString();
	}

	/**
	 * The file sits under getCachesDir; the three fixed names used here are the ones listed in
	 * cacheFileNames.
	 */
	public static File getMenuJsonFile(Context context) {
		return new File(getCachesDir(context), "menu.json");
	}

	public static File getCategoriesJsonFile(Context context) {
		return new File(getCachesDir(context), "categories.json");
	}

	public static File getContentsJsonFile(Context context) {
		return new File(getCachesDir(context), "contents.json");
	}

	/**
	 * Example: cacheId "top" gives blob-top.json in the caches directory.
	 */
	public static File getBlobCacheFile(Context context, String cacheId) {
		return new File(getCachesDir(context), "blob-" + cacheId + ".json");
	}


	public static HttpClient createHttpClient(
			HttpParams params) {
		return new DefaultHttpClient(params);
	}

	public static String getSearchApiUrl(Context context) {
		return AppUtils.getPrefString(context, "zone_pref_search_api_url", context.getResources().getString(R.string.search_api_url));
	}

	/**
	 * One URL per base URL, in the order AppUtils returns them, each with the same menu path
	 * appended.
	 */
	public static String[] getMenuJsonUrls(Context context) {
		String menuPath = getMenuJsonPath(context);
		String[] baseUrls = getMenuJsonBaseUrls(context);
		List<String> urls = new ArrayList<String>();
		for (String base : baseUrls) {
			urls.add(base + menuPath);
		}
		return urls.toArray(new String[0]);
	}

	public static String[] getMenuJsonBaseUrls(Context context) {
		return AppUtils.getMenuJsonBaseUrls(context);
	}

	public static String getMenuJsonPath(Context context) {
		return AppUtils.getMenuJsonPath(context);
	}

	public static String[] getUranaiUrls(Context context) {
		return new String[] {
				context.getString(R.string.uranai_url_1),
				context.getString(R.string.uranai_url_2),
		};
	}

	/**
	 * Same pairing as getMenuJsonUrls, but with the update-check path; the result has one URL per
	 * base URL.
	 */
	public static String[] getAppUpdateCheckUrls(Context context) {
		String[] baseUrls = Util.getMenuJsonBaseUrls(context);
		String path = Util.getAppUpdateCheckPath(context);
		String[] urls = new String[baseUrls.length];
		for (int idx = 0; idx < baseUrls.length; ++ idx) {
			urls[idx] = baseUrls[idx] + path;
		}
		return urls;
	}

	public static String getAppUpdateCheckPath(Context context) {
		return AppUtils.getAppUpdateCheckPath(context);
	}

	public static String getSwUpdateInfoUrl(Context context) {
		// The resource string is formatted with the normalised model as its argument, while the
		// override key replaces the whole URL.
		return AppUtils.getPrefString(context, "zone_pref_sw_update_url", context.getString(R.string.sw_update_info_url, getNormalizedModel(context)));
	}

	/**
	 * Lower-cases the model and drops a leading "sbm". Example: "SBM123X" becomes "123x".
	 */
	public static String getNormalizedModel(Context context) {
		String model = getDeviceModel(context).toLowerCase();
		if (model.startsWith("sbm")) {
			model = model.substring(3);
		}
		return model;
	}

	/**
	 * Creates files/caches on first use and returns null when mkdir fails.
	 */
	public static File getCachesDir(Context context) {
		File cachesDir = new File(context.getFilesDir(), "caches");
		if (cachesDir.exists() && cachesDir.isDirectory()) {
			return cachesDir;
		} else {
			boolean result = cachesDir.mkdir();
			if (result) {
				return cachesDir;
			} else {
				return null;
			}
		}
	}

	public static void cancelAllNotifications(Context context) {
		try {
			if (context != null) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// 全てのNotificationをキャンセルする
				notificationManager.cancelAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as createIntentForUrl with keepInLocalExec false, so in-app web views get
	 * FLAG_ACTIVITY_SINGLE_TOP.
	 */
	public static Intent createIntent(Context context, String urlString) {
		return createIntentForUrl(context, urlString, false);
	}

	/**
	 * Maps a URL to an Intent by the type from getLinkType. In-app URLs open
	 * ZoneWhiteWebViewActivity and other web URLs open ZoneWebViewActivity. Mail, tel, market and
	 * unknown schemes get a plain ACTION_VIEW. SCHEME_CLASS and SCHEME_FILE reach default and
	 * return null, as do a Play link outside the details path and an intent: URL that fails to
	 * parse, so callers get null in those cases.
	 */
	public static Intent createIntentForUrl(Context context, String urlString, boolean keepInLocalExec) {
		Intent intent = null;
		Uri uri = Uri.parse(urlString);
		switch (Util.getLinkType(urlString)) {
		case ZONE_INSIDE:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(context, ZoneWhiteWebViewActivity.class);
			intent.setData(uri);
			// setFlags replaces any flags already on the intent; SINGLE_TOP is applied only when
			// keepInLocalExec is false.
			if (!keepInLocalExec) {
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			break;
		case INTERNET:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(context, ZoneWebViewActivity.class);
			intent.setData(uri);
			if (!keepInLocalExec) {
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			break;
		case SCHEME_MAIL:
			intent = new Intent(Intent.ACTION_VIEW, uri);
			break;
		case SCHEME_TEL:
			intent = new Intent(Intent.ACTION_VIEW, uri);
			break;
		case SCHEME_MARKET:
			intent = new Intent(Intent.ACTION_VIEW, uri);
			break;
		case GOOGLE_PLAY_LINK:
			// The query string is carried over unchanged after the market details prefix, so the
			// app id in it reaches the store app.
			String marketUrl = getMarketUrlFromPlayLink(urlString);
			if (marketUrl != null) {
				Uri marketUri = Uri.parse(marketUrl);
				intent = new Intent(Intent.ACTION_VIEW, marketUri);
			}
			break;
		case SCHEME_INTENT:
			try {
				// The parsed intent is narrowed before use: BROWSABLE is added, the explicit
				// component and the selector are cleared, and the URI grant flags are stripped. As
				// a result it resolves only to activities that declare BROWSABLE, and it carries
				// no URI grant.
				intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent.setSelector(null);
				}
				intent.setFlags(intent.getFlags()
						& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				// intentが呼び出し可能であるか判定
				PackageManager pm = context.getPackageManager();
				List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
				// When no activity accepts the intent, it is replaced by a market search for the
				// intent's package name.
				if(!list.isEmpty()){
					break;
				} else {
					// 呼び出せない場合はマーケットでパッケージを検索する
					String packageName = intent.getPackage();
					Uri marketUri = Uri.parse("market://search?q=pname:" + packageName);
					intent = new Intent(Intent.ACTION_VIEW, marketUri);
				}
			} catch (URISyntaxException e) {
				AppLogger.warn("failed to parse intent URL: " + urlString);
			}
			break;
		case UNKNOWN:
			intent = new Intent(Intent.ACTION_VIEW, uri);
			break;
		default:
			break;
		}
		return intent;
	}

	/**
	 * Classifies a URL, checking schemes case-insensitively. Order matters: class: comes first,
	 * then about:blank, then http(s) URLs, where a match of any zoneUrlPatterns entry wins over
	 * the Play details check. Anything not listed is UNKNOWN.
	 */
	public static AppUtils.UrlType getLinkType(String targetUrl) {
		AppUtils.UrlType linkType;
		String lcUrl = targetUrl.toLowerCase();
		if (lcUrl.startsWith("class:")) {
			linkType = AppUtils.UrlType.SCHEME_CLASS;
		} else if (lcUrl.equals("about:blank")) {
			linkType = AppUtils.UrlType.INTERNET;
		} else if (lcUrl.startsWith("http:") || lcUrl.startsWith("https:")) {
			Uri uri = Uri.parse(lcUrl);
			for (String urlPattern : zoneUrlPatterns) {
				// find() matches anywhere in the URL, not only at its start.
				Pattern pattern = Pattern.compile(urlPattern);
				Matcher matcher = pattern.matcher(targetUrl);			// findは大文字小文字を区別するため、このメソッドの引数はもとのURLをそのまま渡す
				boolean matches = matcher.find();
				if (matches) {
					return AppUtils.UrlType.ZONE_INSIDE;
				}
			}
			if (uri.getHost().equals("play.google.com") && uri.getPath().equals("/store/apps/details")) {
				linkType = AppUtils.UrlType.GOOGLE_PLAY_LINK;
			} else {
				linkType = AppUtils.UrlType.INTERNET;
			}
		} else if (lcUrl.startsWith("market:")) {
			linkType = AppUtils.UrlType.SCHEME_MARKET;
		} else if (lcUrl.startsWith("tel:")) {
			linkType = AppUtils.UrlType.SCHEME_TEL;
		} else if (lcUrl.startsWith("mailto:")) {
			linkType = AppUtils.UrlType.SCHEME_MAIL;
		} else if (lcUrl.startsWith("file:")) {
			linkType = AppUtils.UrlType.SCHEME_FILE;
		} else if (lcUrl.startsWith("intent:")) {
			linkType = AppUtils.UrlType.SCHEME_INTENT;
		} else {
			linkType = AppUtils.UrlType.UNKNOWN;
		}
		return linkType;
	}

	/**
	 * Returns null unless both the host and the path are exactly those of the Play details page.
	 */
	private static String getMarketUrlFromPlayLink(String targetUrl) {
		Uri uri = Uri.parse(targetUrl);
		if ("play.google.com".equals(uri.getHost()) && "/store/apps/details".equals(uri.getPath())) {
			String url = "market://details?" + uri.getQuery();
			return url;
		}
		return null;
	}

	/**
	 * Builds an Intent plus call metadata from a class: URL. Example:
	 * "class:com.x/com.x.Main?extra=n:3:int,s:hi&intentType=service" sets component
	 * com.x/com.x.Main, extras n=3 and s="hi", and componentType SERVICE.
	 */
	public static AppUtils.IntentSpec parseIntentSpec(Context context, String targetUrl) {
		AppUtils.IntentSpec spec = new AppUtils.IntentSpec();

		// "class:" を "class://" に置き換えて階層URIとして解析する
		targetUrl = targetUrl.replace("class:","class://");


		Uri uri = Uri.parse(targetUrl);

		String launch = uri.getHost();
		String activity = uri.getLastPathSegment();

		String action = uri.getQueryParameter("action");
		String category = uri.getQueryParameter("category");
		String data = uri.getQueryParameter("data");
		String type = uri.getQueryParameter("type");
		String extra = uri.getQueryParameter("extra");
		String flags = uri.getQueryParameter("flags");
		String intentType = uri.getQueryParameter("intentType");
		String requestCode = uri.getQueryParameter("requestCode");
		String callback = uri.getQueryParameter("callback");


		spec.intent = new Intent();

		// A missing action leaves the action null.
		spec.intent.setAction(action);

		// The component is set only when both the package (the host) and the class (the last path
		// segment) are present.
		if (launch != null && activity != null) {
			spec.intent.setClassName(launch, activity);
		}

		if (data != null) {
			spec.intent.setData(Uri.parse(data));
		}
		if (category != null) {
			spec.intent.addCategory(category);
		}
		if (type != null) {
			spec.intent.setType(type);
		}
		// extra
		if (extra != null) {
			// Each entry is key:value or key:value:type, with type string, int or boolean; values
			// themselves cannot contain "," or ":". An entry with no colon throws
			// ArrayIndexOutOfBoundsException and an unknown type throws IllegalArgumentException,
			// both reaching the caller.
			String[] kvPairs = extra.split(",");
			for(String kvPairStr : kvPairs) {
				String[] kv = kvPairStr.split(":");
				String key = kv[0];
				String value = kv[1];
				String t = null;
				if (kv.length == 3) {
					t = kv[2];
				}
				if (t == null || t.equals("string")) {
					spec.intent.putExtra(key, value);
				} else if (t.equals("int")) {
					spec.intent.putExtra(key, Integer.valueOf(value));
				} else if (t.equals("boolean")) {
					spec.intent.putExtra(key, Boolean.valueOf(value));
				} else {
					throw new IllegalArgumentException("unexpected type: " + t);
				}
			}
		}
		// flags
		if (flags != null) {
			// Flags must be a decimal int; anything else is ignored and the intent keeps its
			// default flags.
			try {
				int flagsInt = Integer.parseInt(flags);
					spec.intent.setFlags(flagsInt);
			} catch (Exception ex) {
			}
		}
		// callback
		if (callback != null) {
			spec.callbackName = callback;
		}

		// request code
		if (requestCode != null) {
			try {
				spec.requestCode = Integer.parseInt(requestCode);
			} catch (NumberFormatException ex) {
				// 数値でない場合は既定値のまま
			}
		}

		// intentType
		if (intentType == null || intentType.equals("activity")) {
			// A missing intentType means activity; unknown values throw IllegalArgumentException
			// to the caller.
			spec.componentType = AppUtils.ComponentType.ACTIVITY;
		} else if (intentType.equals("broadcast")) {
			spec.componentType = AppUtils.ComponentType.BROADCAST;
		} else if (intentType.equals("service")) {
			spec.componentType = AppUtils.ComponentType.SERVICE;
		} else {
			throw new IllegalArgumentException("unexpected intentType: " + intentType);
		}
		return spec;
	}

	/**
	 * アプリのバージョン名を返します。
	 *
	 * @param context
	 * @return アプリのバージョン名
	 */
	public static String getAppVersionName(Context context) {
		// Returns "" when the package lookup fails.
		PackageManager packageManager = context.getPackageManager();
		String appVersionStr = "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVersionStr = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionStr;
	}

	/**
	 * マニュアルビューワアプリのパッケージ名を返します。
	 *
	 * @param context
	 * @return マニュアルビューワアプリのパッケージ名、マニュアルビューワアプリが見つからない場合はnull
	 */
	public static String getManualViewerPackageName(Context context) {
		// The first match is cached in "pref" under manual_viewer_package_name and returned from
		// there on later calls without a new scan. When nothing matches, nothing is cached, so the
		// scan runs again on the next call.
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		String cachedValue = pref.getString("manual_viewer_package_name", null);
		if (cachedValue != null) {
			return cachedValue;
		}
		Pattern pattern = Pattern.compile("^jp\\.softbank\\.mb\\.manualviewer[0-9]+$");
		PackageManager pm = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Only launcher activities are scanned; the first whose package name matches the pattern
		// wins.
		List<ResolveInfo> resolveList = pm.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo info : resolveList) {
			if (info.activityInfo != null) {
				String packageName = info.activityInfo.packageName;
				Matcher matcher = pattern.matcher(packageName);
				boolean matches = matcher.find();
				if (matches) {
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("manual_viewer_package_name", packageName);
					editor.commit();
					return packageName;
				}
			}
		}
		return cachedValue;
	}

	/**
	 * マニュアルビューワアプリのバージョンコードを返します。
	 *
	 * @param context
	 * @return マニュアルビューワアプリのバージョンコード、マニュアルビューワアプリが見つからない場合は0。
	 */
	public static int getManualViewerVersionCode(Context context) {
		// Any failure of getPackageInfo also yields 0.
		PackageManager packageManager = context.getPackageManager();
		String packageName = Util.getManualViewerPackageName(context);
		int versionCode = 0;
		if (packageName != null) {
			try {
				versionCode = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionCode;
			} catch (Exception e) {
				// ignore
			}
		}
		return versionCode;
	}

	/**
	 * Returns false for any context; isOfflineMode, isSkipMaintenance and isTestMode below do the
	 * same.
	 */
	public static boolean isCustomBrowserEnabled(Context context) {
		return false;
	}

	/*
	 * オフラインモードかどうかを取得
	 */
	public static boolean isOfflineMode(Context context) {
		return false;
	}

	public static boolean isSkipMaintenance(Context appContext) {
		return false;
	}
	public static boolean isTestMode(Context context) {
		return false;
	}

	/**
	 * Uses the override key zone_pref_base_image_url in the default preferences, else the
	 * base_image_url resource.
	 */
	public static String getBaseImageUrl(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String baseUrl;
		baseUrl = pref.getString("zone_pref_base_image_url", context.getResources().getString(R.string.base_image_url));
		return baseUrl;
	}

	public static String getCustomerTrafficStateApiUrl(Context context) {
		return AppUtils.getCustomerTrafficStateApiUrl(context);
	}

	public static String getSpeedLimitReserveApiUrl(Context context) {
		return AppUtils.getSpeedLimitReserveApiUrl(context);
	}
	public static String getSpeedLimitApplyApiUrl(Context context) {
		return AppUtils.getSpeedLimitApplyApiUrl(context);
	}
	public static String getSpeedLimitCancelApiUrl(Context context) {
		return AppUtils.getSpeedLimitCancelApiUrl(context);
	}

	/**
	 * setConnectTimeoutMillis stores the value as a string, with a default of 30000 ms; a
	 * non-numeric stored value throws NumberFormatException to the caller.
	 */
	public static int getConnectTimeoutMillis(Context context) {
		return Integer.parseInt(AppUtils.getPrefString(context, "zone_pref_http_timeout_msec", "30000"));
	}
	/**
	 * Fixed at 5000 ms for any context.
	 */
	public static int getSocketTimeoutMillis(Context context) {
		return 5000;
	}
	/**
	 * The default comes from an integer resource and is converted to a string so it can go through
	 * the same string lookup; a non-numeric stored value throws NumberFormatException.
	 */
	public static long getZonePvUpperLimit(Context context) {
		return Long.parseLong(AppUtils.getPrefString(context, "zone_pref_ga_category_pv_upper_limit",
				String.valueOf(context.getResources().getInteger(R.integer.zone_ga_category_pv_upper_limit))));
	}

	/**
	 * Types 1 to 6 map to list labels; any other value gives the empty string.
	 */
	public static String getSmsListTypeLabel(Context context, int type) {
		String label = "";
		if (type == 1) {
			label = context.getString(R.string.dtm_sms_list_notice);
		} else if (type == 2) {
			label = context.getString(R.string.dtm_sms_list_start);
		} else if (type == 3) {
			label = context.getString(R.string.dtm_sms_list_release);
		} else if (type == 4) {
			label = context.getString(R.string.dtm_sms_list_setting_change);
		} else if (type == 5) {
			label = context.getString(R.string.dtm_sms_list_being_limited);
		} else if (type == 6) {
			label = context.getString(R.string.dtm_sms_list_other);
		} else {
			AppLogger.flush();
		}
		return label;
	}

	/**
	 * Returns true when the SMS timestamp is later than the newest stored sms_reception_time, or
	 * when the table is empty. An equal time or a query failure gives false, so a message with the
	 * same timestamp as the latest row is not stored again. A non-empty MaintenanceSmsTimeStamp
	 * preference, in milliseconds, replaces the SMS timestamp for the comparison.
	 */
	private static boolean isSmsNewerThanLatest(Context context, long timeLong) {
		boolean open = true;
		AppLogger.flush();
		try {
			String maintenance_Str = getPreferenceValue(context, "MaintenanceSmsTimeStamp");
			if (maintenance_Str == null || maintenance_Str.equals("")) {
				AppLogger.log("メンテンス機能を使用しません");
			} else {
				timeLong = Long.parseLong(maintenance_Str);
				AppLogger.log("メンテナンス機能開始");
				AppLogger.log("maintenance_Str:" + maintenance_Str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		long dbtimeLong;
		Context appContext = context.getApplicationContext();
		DatabaseHelper dbHelper = new DatabaseHelper(appContext);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Unlike the validity-filtered queries, this one looks at all rows, including those marked
		// with flag 2.
		Cursor c = db.rawQuery("SELECT sms_reception_time FROM sms_reception_table order by sms_reception_time desc", null);
		try {
			c.moveToFirst();
			if (0 < c.getCount()) {
				dbtimeLong = c.getLong(0);
				AppLogger.log("dbtimeLong:" + dbtimeLong);
				AppLogger.log("timeLong:" + timeLong);

				if (dbtimeLong < timeLong) {
					open = true;
				} else {
					open = false;
				}
			} else {
				open = true;
				AppLogger.log("DBの件数が1件もないため比較しません");
			}
		} catch (Exception e) {
			e.printStackTrace();
			open = false;
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		return open;
	}
	/**
	 * Fills actInt in place from a command string and returns it. The first letter sets slot 0
	 * (type 1 to 12, with F and K falling to default) and slots 5 to 7. The chain then sets slot 1
	 * from the second letter, slot 2 from the third character, slot 3 from the fourth and slot 4
	 * from the fifth. Any value outside the accepted set turns slot 0 into 13. Example: "AC111"
	 * gives {1, 3, 1, 1, 1, 1, 1, 1}.
	 */
	public static int[] parseNotificationType(String actStr, int[] actInt) {
		// An empty or null actStr throws at charAt, and the catch leaves slot 0 at its input
		// value; callers pass zeros and treat 0 as "unreadable".
		try {
			// 1桁目判断
			char char1 = actStr.charAt(0);
			AppLogger.log("notificationTypeChar:" + char1);
			switch (char1) {
			case 'A':
				actInt[0] = 1;
				actInt[5] = 1;
				actInt[6] = 1;
				actInt[7] = 1;
				break;
			case 'B':
				actInt[0] = 2;
				actInt[5] = 1;
				actInt[6] = 2;
				actInt[7] = 2;
				break;
			case 'C':
				actInt[0] = 3;
				actInt[5] = 1;
				actInt[6] = 3;
				actInt[7] = 3;
				break;
			case 'D':
				actInt[0] = 4;
				actInt[5] = 1;
				actInt[6] = 1;
				actInt[7] = 1;
				break;
			case 'E':
				actInt[0] = 5;
				actInt[5] = 1;
				actInt[6] = 3;
				actInt[7] = 3;
				break;
			case 'G':
				actInt[0] = 7;
				actInt[5] = 1;
				actInt[6] = 1;
				actInt[7] = 6;
				break;
			case 'H':
				actInt[0] = 8;
				actInt[5] = 1;
				actInt[6] = 3;
				actInt[7] = 6;
				break;
			case 'I':
				actInt[0] = 9;
				actInt[5] = 1;
				actInt[6] = 1;
				actInt[7] = 1;
				break;
			case 'J':
				actInt[0] = 10;
				actInt[5] = 1;
				actInt[6] = 2;
				actInt[7] = 2;
				break;
			case 'L':
				actInt[0] = 12;
				actInt[5] = 1;
				actInt[6] = 2;
				actInt[7] = 5;
				break;
			// An unknown letter gives type 13 with the same slot 5 and 6 values that the start*
			// methods force for type 13.
			default:
				AppLogger.log("1桁目仕様外です");
				actInt[0] = 13;
				actInt[5] = 3;
				actInt[6] = 5;
				actInt[7] = 6;
				break;
			}
			// Each step calls the next, so the whole chain runs from this call.
			actInt = parseClaimMonth(actStr, actInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actInt;
	}
	/**
	 * The second letter A to L is claim month 1 to 12. An unknown letter sets slot 0 to 13 but
	 * leaves slot 1 unchanged. If charAt throws, the later steps are skipped, because the call to
	 * parseContractClass sits inside the try.
	 */
	private static int[] parseClaimMonth(String actStr, int[] actInt) {
		try {
			// 2桁目判断
			char claimMonthChar = actStr.charAt(1);
			AppLogger.log("claimMonthChar:" + claimMonthChar);
			switch (claimMonthChar) {
			case 'A':
				actInt[1] = 1;
				break;
			case 'B':
				actInt[1] = 2;
				break;
			case 'C':
				actInt[1] = 3;
				break;
			case 'D':
				actInt[1] = 4;
				break;
			case 'E':
				actInt[1] = 5;
				break;
			case 'F':
				actInt[1] = 6;
				break;
			case 'G':
				actInt[1] = 7;
				break;
			case 'H':
				actInt[1] = 8;
				break;
			case 'I':
				actInt[1] = 9;
				break;
			case 'J':
				actInt[1] = 10;
				break;
			case 'K':
				actInt[1] = 11;
				break;
			case 'L':
				actInt[1] = 12;
				break;
			default:
				AppLogger.log("2桁目仕様外です");
				actInt[0] = 13;
				break;
			}
			actInt = parseContractClass(actStr, actInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actInt;
	}
	/**
	 * The third character must be digit 1 or 2, which makes getNotificationArrayResId choose
	 * personalSmsArrayIds or corporateSmsArrayIds. Anything else, including a non-digit, sets slot
	 * 0 to 13. The next step runs even after a failure, because its call sits outside the try.
	 */
	private static int[] parseContractClass(String actStr, int[] actInt) {
		try {
			// 3桁目判断
			int smsContractClassInt = Integer.parseInt("" + actStr.charAt(2));

			AppLogger.log("smsContractClassInt:" + smsContractClassInt);
			switch (smsContractClassInt) {
			case 1:
				actInt[2] = 1;
				break;
			case 2:
				actInt[2] = 2;
				break;
			default:
				AppLogger.log("3桁目仕様外です");
				actInt[0] = 13;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log("3桁目の解析の際にintにできなかったなど例外がでました");
			actInt[0] = 13;
		}
		return parseMvnoDigit3(actStr, actInt);
	}
	/**
	 * Only digit 1 is accepted in fourth place, setting slot 3 to 1; 2 to 4, other digits and
	 * non-digits all give type 13.
	 */
	private static int[] parseMvnoDigit3(String actStr, int[] actInt) {
		try {
			// 4桁目判断
			int smsMvnoInt = Integer.parseInt("" + actStr.charAt(3));

			AppLogger.log("smsMvnoInt:" + smsMvnoInt);
			switch (smsMvnoInt) {
			case 1:
				actInt[3] = 1;
				break;
			case 2:
				actInt[0] = 13;
				break;
			case 3:
				actInt[0] = 13;
				break;
			case 4:
				actInt[0] = 13;
				break;
			default:
				AppLogger.log("4桁目仕様外です");
				actInt[0] = 13;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log("4桁目の解析の際にintにできなかったなどで例外がでました");
			actInt[0] = 13;
		}
		return parseMvnoDigit4(actStr, actInt);
	}
	/**
	 * A fifth digit of 1 to 3 becomes slot 4, the contract class that picks the window in
	 * isWithinNotificationPeriod; 4, 5 or anything else gives type 13.
	 */
	private static int[] parseMvnoDigit4(String actStr, int[] actInt) {
		try {
			// 5桁目判断
			int smsMvnoInt = Integer.parseInt("" + actStr.charAt(4));
			AppLogger.log("smsMvnoInt:" + smsMvnoInt);
			switch (smsMvnoInt) {
			case 1:
				actInt[4] = 1;
				break;
			case 2:
				actInt[4] = 2;
				break;
			case 3:
				actInt[4] = 3;
				break;
			case 4:
				actInt[0] = 13;
				break;
			case 5:
				actInt[0] = 13;
				break;
			default:
				AppLogger.log("5桁目仕様外です");
				actInt[0] = 13;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log("5桁目の解析の際にintにできなかったなどで例外がでました");
			actInt[0] = 13;
		}
		return actInt;
	}
	/**
	 * Stores a serialized null in pict_control_limit.dat, so getPictControlLimits returns null
	 * afterwards and no row is spared by trimming.
	 */
	public static void clearPictControlLimits(Context context) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = context.openFileOutput("pict_control_limit.dat", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(null);
		} catch (Exception e) {
			AppLogger.log("error");
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the last part of the stored list, or null when nothing is stored. deleteExcessSms,
	 * deleteOldSmsReceptions and startNotificationServicesForSms compare this value with row ids.
	 */
	public static String getLastPictControlEntry(Context context) {
		String[] smsArray = getPictControlLimits(context);
		if (smsArray == null || smsArray.length == 0) {
			return null;
		} else {
			return smsArray[smsArray.length - 1];
		}
	}
	/**
	 * The file holds a StringPair whose first value is split on "<>". Example: "12<>40" gives
	 * {"12", "40"}, and getLastPictControlEntry then returns "40".
	 */
	public static String[] getPictControlLimits(Context context) {
		StringPair cache = (StringPair) readObjectFromFile(context, "pict_control_limit.dat");
		if (cache == null) {
			return null;
		}
		String[] split = cache.first.split("<>");
		return split;
	}
	/**
	 * Deletes the current oldest row with sms_validity_flg 1, found by a fresh query on each call,
	 * and returns its id; pictDbId is used only if that query fails. deleteExcessSms calls it once
	 * per surplus row, so repeated calls remove rows oldest first.
	 */
	private static synchronized int deleteSmsReception(Context context, int pictDbId) {
		AppLogger.flush();

		int dbId = pictDbId;
		AppLogger.log("restdeleteします");

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT sms_reception_id FROM sms_reception_table where sms_validity_flg = 1 order by sms_reception_time",
				null);
		try {
			c.moveToFirst();
			dbId = c.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		boolean result = false;
		SmsTransaction transaction = null;
		try {
			transaction = new SmsTransaction(context, true);
			transaction.deleteById("sms_reception_table", dbId, "sms_reception_id", null);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (transaction != null) {
				transaction.endTransaction(result);
			}
		}
		AppLogger.log("commit:" + result);
		return dbId;
	}

	/**
	 * Returns null when the key is absent; both maintenance checks treat null and "" as switched
	 * off.
	 */
	public static String getPreferenceValue(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
	/**
	 * apply() writes asynchronously, and setSettingInPreference below does the same for booleans.
	 */
	public static void setPreferenceValue(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}
	public static void setSettingInPreference(Context context, String key, Boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}
	/**
	 * Marks rows with sms_validity_flg 2, which removes them from the valid-row count in
	 * handleSmsCommand. dbId 0 means no WHERE clause, so every row is marked.
	 */
	private static synchronized void updateSmsValidityFlag(Context context, int dbId) {
		AppLogger.flush();

		AppLogger.log("dbアップデートします");
		String where = "";
		if (dbId != 0) {
			where = " where sms_reception_id = " + dbId;
		}
		SmsTransaction transaction = null;
		boolean result = false;
		try {
			String sql = "UPDATE sms_reception_table set sms_validity_flg = 2" + where;
			transaction = new SmsTransaction(context, true);
			transaction.execSql(sql);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (transaction != null) {
				transaction.endTransaction(result);
			}
		}
	}
	/**
	 * Trims restCount valid rows, oldest first. If the oldest row is the one named by the last
	 * pict control entry, nothing is deleted; that row is marked with flag 2 instead, which takes
	 * it out of the valid count. pictDbId 0 does nothing.
	 */
	private static synchronized void deleteExcessSms(Context context, int pictDbId, int restCount) {
		AppLogger.flush();
		if (pictDbId != 0) {
			int dbId = pictDbId;
			String pictDbIdStr = String.valueOf(dbId);
			boolean pictFlg = false;
			String pictControlEntry = getLastPictControlEntry(context);
			try {
				if (pictControlEntry != null && !pictControlEntry.equals("") && pictDbIdStr.equals(pictControlEntry)) {
					// 制限中のピクト通知に使われている受信履歴
					pictFlg = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppLogger.log("pictFlg:" + pictFlg);
			if (!pictFlg) {
				AppLogger.log("restCount:" + restCount);
				// An exception stops the loop early; deleteSmsReception catches its own database
				// errors, so the loop normally completes all restCount passes.
				for (int i = 0; i < restCount; i++) {
					try {
						dbId = deleteSmsReception(context, dbId);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			} else {
				updateSmsValidityFlag(context, dbId);
			}
		}
	}
	/**
	 * Deletes every row except the one named by the last pict control entry, then calls
	 * updateSmsValidityFlag with dbId; with 0 that marks every remaining row 2. When no entry is
	 * stored, the WHERE string passed to delete is empty.
	 */
	public static synchronized void deleteOldSmsReceptions(Context context, int dbId) {
		AppLogger.flush();

		String where = "";
		String pictFlgDbid = getLastPictControlEntry(context);
		if (pictFlgDbid != null && !pictFlgDbid.equals("")) {
			where = "sms_reception_id <> " + pictFlgDbid;
		}
		if (where.endsWith(" and ")) {
			where = where.substring(0, where.length() - " and ".length());
		}
		SmsTransaction transaction = null;
		boolean result = false;
		try {
			transaction = new SmsTransaction(context, true);
			transaction.delete("sms_reception_table", where, null);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (transaction != null) {
				transaction.endTransaction(result);
			}
		}
		updateSmsValidityFlag(context, dbId);
	}
	/**
	 * Zeroes the IMSI column of every row; both start* methods filter on a non-zero IMSI, so these
	 * rows are ignored afterwards.
	 */
	public static void resetSmsImsi(Context context) {
		SmsTransaction transaction = null;
		boolean result = false;
		try {
			transaction = new SmsTransaction(context, true);
			transaction.execSql("UPDATE sms_reception_table set sms_reception_imsi = 0");
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (transaction != null) {
				transaction.endTransaction(result);
			}
		}
	}

	/**
	 * Returns null when the top_webview_cache directory cannot be created.
	 */
	public static File getCacheFile(Context context, String cacheName) {
		File cacheDir = getTopWebViewCacheDir(context);
		if (cacheDir != null) {
			return new File(cacheDir, cacheName);
		} else {
			return null;
		}
	}

	/**
	 * Formats as yyyy-MM-dd HH:mm in the device's default time zone, unlike the two Asia/Tokyo
	 * formatters below.
	 */
	public static String formatLongDateTime(Long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm");
		String formatted = sdf.format(new Date(timestamp));
		return formatted;
	}

	/**
	 * The zone is fixed to Asia/Tokyo, so the text does not follow the device's time zone setting.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatSlashDateTime(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		AppLogger.log(sdf.format(new Date(timestamp)));
		return sdf.format(new Date(timestamp));
	}

	/**
	 * Same zone as formatSlashDateTime, without the year.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatShortDateTime(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		AppLogger.log(sdf.format(new Date(timestamp)));
		return sdf.format(new Date(timestamp));
	}

	/**
	 * A shared formatter that produces UTC times with a literal Z; addCommonHeaders uses it
	 * through formatIsoDate.
	 */
	static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
	static {
		// Runs once at class initialisation, so the GMT zone is set and SBZUtil.loadLibrary has
		// been called before any method of Util runs, jni1 included.
		isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		SBZUtil.loadLibrary();
	}

	public static String formatIsoDate(Date date) {
		return isoDateFormat.format(date);
	}

	public static String getJsonString(JSONObject json, String key) {
		return getJsonStringOrDefault(json, key, null, false);
	}

	/**
	 * A missing key and a JSON null both give defaultValue; with force set, a null result throws
	 * NullPointerException with the key as its message. Example: {"a":null} with key "a" and
	 * default "x" gives "x".
	 */
	public static String getJsonStringOrDefault(JSONObject json, String key, String defaultValue, boolean force) {
		String value = defaultValue;
		if (! json.isNull(key)) {
			value = json.optString(key, defaultValue);
		}
		if (force && value == null) {
			throw new NullPointerException(key);
		}
		return value;
	}

	/**
	 * Casts to HttpURLConnection, so a non-HTTP URL throws ClassCastException. Sets a 10 s connect
	 * timeout and a Bearer authorization header; the User-Agent comes from
	 * openConnectionWithUserAgent.
	 */
	public static HttpURLConnection openAuthorizedConnection(Context context, String url, String accessToken) throws IOException {
		URL apiUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) openConnectionWithUserAgent(context, apiUrl);
		connection.setConnectTimeout(10 * 1000);
		connection.addRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		connection.addRequestProperty("Authorization", "Bearer " + accessToken);
		return connection;
	}
	/**
	 * Adds the same four X-SBZ headers to any connection; the datetime header is the current time
	 * in UTC ISO form.
	 */
	public static HttpURLConnection addCommonHeaders(Context context, HttpURLConnection connection) {
		connection.addRequestProperty("X-SBZ-OS", "Android");
		connection.addRequestProperty("X-SBZ-OS-VERSION", Build.VERSION.RELEASE);
		connection.addRequestProperty("X-SBZ-BUILD-MODEL", Util.getDeviceModel(context));
		connection.addRequestProperty("X-SBZ-DATETIME", Util.formatIsoDate(new Date()));
		return connection;
	}

	/**
	 * The User-Agent is the system http.agent, a space, the additional agent resource and then the
	 * version name with no separator. Non-HTTP connections get no User-Agent, and the log then
	 * prints null.
	 */
	public static URLConnection openConnectionWithUserAgent(Context context, URL url) throws IOException {
		URLConnection connection = url.openConnection();
		if (connection instanceof HttpURLConnection) {
			connection.setRequestProperty("User-Agent", 
					System.getProperty("http.agent") + " " + context.getString(R.string.webview_additional_http_user_agent) + Util.getAppVersionName(context));
		}
		AppLogger.info("openConnection", url + " : " + connection.getRequestProperty("User-Agent"));
		return connection;
	}

	/**
	 * Throws an IOException for anything but an https URL, before opening a connection.
	 */
	public static HttpsURLConnection openHttpsConnection(URL url) throws IOException {
		if (! "https".equals(url.getProtocol())) {
			throw new IOException("Ignore SSL error option is enabled, but given URL isn't https URL: " + url.toString());
		}
		return (HttpsURLConnection) url.openConnection();
	}

	// ZONE内として扱うURLのパターン
	public static final String[] zoneUrlPatterns = new String[] {
		"https://s\\.zone-search\\.example/",
		"http://search\\.zone-search\\.example/",
		"http://203\\.0\\.113\\.86/",
		"http://ap11\\.portal\\.example/",
		"https?://plus1\\.ap11\\.portal\\.example/",
		"https?://plus2\\.ap11\\.portal\\.example/",
		"https?://plus3\\.ap11\\.portal\\.example/",
		"https?://203\\.0\\.113\\.84/",
		"https?://203\\.0\\.113\\.83/",
		"https?://203\\.0\\.113\\.149/",
		"https?://203\\.0\\.113\\.148/",
		"https?://203\\.0\\.113\\.136/",
		"https?://203\\.0\\.113\\.135/",
	};

	public final static String[] serviceCodes = new String[] {
			"2101",
			"2201",
			"2301",
			"2302",
			"2303",
			"2304",
			"2305",
	};

	/**
	 * Names of the files that getMenuJsonFile, getCategoriesJsonFile and getContentsJsonFile place
	 * under the caches directory.
	 */
	static public final String[] cacheFileNames = new String[] {
			"menu.json",
			"categories.json",
			"contents.json",
	};

	public static String getFeedUrl(Context context) {
		return AppUtils.getPrefString(context, "zone_pref_feed_url", context.getResources().getString(R.string.feed_url));
	}

	public static String getSendFeedbackUrl(Context context) {
		return AppUtils.getPrefString(context, "zone_pref_send_feedback_url", context.getString(R.string.send_feedback_url));
	}
	public static String getSbidApiSummaryUrl(Context context) {
		return AppUtils.getSummaryApiUrl(context);
	}
	public static String getSbidApiPaymentInfoUrl(Context context) {
		return AppUtils.getPaymentInfoApiUrl(context);
	}
	/**
	 * Passes the TelephonyManager line number as the fallback for the zone_pref_msn key that
	 * setPhoneNumber writes. That number can be null, which createEncryptionRequestJson turns into
	 * "".
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager telephonyManager =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return AppUtils.getPrefString(context, "zone_pref_msn", telephonyManager.getLine1Number());
	}

	/**
	 * Same pattern as getPhoneNumber: the zone_pref_iccid key from setIccid, with the SIM serial
	 * as the fallback.
	 */
	public static String getSimSerialNumber(Context context) {
		TelephonyManager telephonyManager =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return AppUtils.getPrefString(context, "zone_pref_iccid", telephonyManager.getSimSerialNumber());
	}
	/**
	 * Returns true for any context.
	 */
	public static boolean isReleaseMode(Context context) {
		return true;
	}

	// overrides set on the debug settings screen, read back by the getters above
	public static void setDeviceModel(Context context, String model) {
		setPreferenceValue(context, "zone_pref_build_model", model);
	}
	public static void setSearchApiUrl(Context context, String url) {
		setPreferenceValue(context, "zone_pref_search_api_url", url);
	}
	/**
	 * Stored as a string because getConnectTimeoutMillis reads it through the string lookup and
	 * parses it.
	 */
	public static void setConnectTimeoutMillis(Context context, int millis) {
		setPreferenceValue(context, "zone_pref_http_timeout_msec", String.valueOf(millis));
	}
	/**
	 * Boolean settings go through setSettingInPreference, which uses putBoolean rather than the
	 * string writer.
	 */
	public static void setUseLocalJson(Context context, Boolean use) {
		setSettingInPreference(context, "zone_pref_use_local_json", use);
	}
	public static void setMenuJsonBaseUrl1(Context context, String url) {
		setPreferenceValue(context, "zone_pref_menu_json_base_1", url);
	}
	public static void setMenuJsonBaseUrl2(Context context, String url) {
		setPreferenceValue(context, "zone_pref_menu_json_base_2", url);
	}
	public static void setMenuJsonPath(Context context, String path) {
		setPreferenceValue(context, "zone_pref_menu_json_path", path);
	}
	public static void setAppUpdateCheckPath(Context context, String path) {
		setPreferenceValue(context, "zone_pref_update_check_path", path);
	}
	public static void setDisableRemapImageUrl(Context context, Boolean disable) {
		setSettingInPreference(context, "zone_pref_disable_remap_image", disable);
	}
	public static void setFeedUrl(Context context, String url) {
		setPreferenceValue(context, "zone_pref_feed_url", url);
	}
	public static void setSwUpdateInfoUrl(Context context, String url) {
		setPreferenceValue(context, "zone_pref_sw_update_url", url);
	}
	public static void setSendFeedbackUrl(Context context, String url) {
		setPreferenceValue(context, "zone_pref_send_feedback_url", url);
	}
	public static void setCustomerTrafficStateApiUrl(Context context, String url) {
		setPreferenceValue(context, "zone_pref_do_customer_traffic_state_api_url", url);
	}
	public static void setSpeedLimitReserveApiUrl(Context context, String url) {
		setPreferenceValue(context, "zone_pref_do_speed_limit_reserve_api_url", url);
	}
	public static void setSpeedLimitApplyApiUrl(Context context, String url) {
		setPreferenceValue(context, "zone_pref_do_speed_limit_apply_api_url", url);
	}
	public static void setSpeedLimitCancelApiUrl(Context context, String url) {
		setPreferenceValue(context, "zone_pref_do_speed_limit_cancel_api_url", url);
	}
	public static void setPhoneNumber(Context context, String msn) {
		setPreferenceValue(context, "zone_pref_msn", msn);
	}
	public static void setIccid(Context context, String iccid) {
		setPreferenceValue(context, "zone_pref_iccid", iccid);
	}
	public static void setSbidApiSummaryUrl(Context context, String url) {
		setPreferenceValue(context, "debug_sbid_if_summary_url", url);
	}
	public static void setSbidApiPaymentInfoUrl(Context context, String url) {
		setPreferenceValue(context, "debug_sbid_if_payment_info_url", url);
	}
	/**
	 * Stored as a string so that getZonePvUpperLimit can parse it with Long.parseLong.
	 */
	public static void setZonePvUpperLimit(Context context, long limit) {
		setPreferenceValue(context, "zone_pref_ga_category_pv_upper_limit", String.valueOf(limit));
	}
	public static void setMobileResearchUrl(Context context, String url) {
		setPreferenceValue(context, "debug_mobile_research_url", url);
	}
	public static void setSbidScope(Context context, String scope) {
		setPreferenceValue(context, "debug_sbid_scope", scope);
	}
	public static String getSbidAuthUrl(Context context) {
		return AppUtils.getPrefString(context, "pref_test_auth", context.getString(R.string.sbid_sso_authorization_url));
	}
	public static String getSbidTokenEndpoint(Context context) {
		return AppUtils.getPrefString(context, "pref_test_token1", context.getString(R.string.sbid_sso_token_url));
	}
	public static String getSbidRefreshTokenEndpoint(Context context) {
		return AppUtils.getPrefString(context, "pref_test_token2", context.getString(R.string.sbid_sso_refresh_url));
	}
	public static String getSbidCheckTokenEndpoint(Context context) {
		return AppUtils.getPrefString(context, "pref_test_check_token", context.getString(R.string.sbid_sso_check_url));
	}

	/**
	 * Deletes each file in the caches directory, including the fixed menu, category and content
	 * JSON files and every blob-*.json.
	 */
	public static void clearCache(Context context) {
		for (File file : getCachesDir(context).listFiles()) {
			file.delete();
		}
	}

	// the SBID summary data of both versions
	public static boolean clearSbidManager(Context context) {
		// Clears this class's sbif and sbid_auth keys, then the billing keys through
		// AppUtils.clearBillingInfoPrefs, and always returns true.
		clearSbidPreferences(context);
		AppUtils.clearBillingInfoPrefs(context);
		return true;
	}

	/**
	 * The OK button has no listener, so pressing it only dismisses the dialog.
	 */
	public static void showDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}


	/**
	 * Delegates to SBZUtil.jni1. createEncryptionRequestJson expects the result to have at least
	 * two "&"-separated parts, prefixed HASH= and KEY=.
	 */
	public static String jni1(String phoneNumber, String simSerialNumber) {
		return SBZUtil.jni1(phoneNumber, simSerialNumber);
	}
}
