/*
 * Background job that reads SessionData from the "NotiService" extra and a boolean from
 * "other_change_flg". When data is present it passes both to handleNotification, which flushes the
 * logger. Any exception, such as a failed cast, is caught and printed.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.SessionData;

public class SmsNotificationService extends android.support.v4.app.JobIntentService {
	private void handleNotification(SessionData data, boolean flg){
		AppLogger.flush();
	}

	@Override
	protected void onHandleWork(Intent intent) {
		AppLogger.flush();
	
		try {
			if (intent != null) {
				SessionData data = (SessionData)intent.getSerializableExtra("NotiService");
				boolean flg= intent.getBooleanExtra( "other_change_flg", false );
				if( data!=null){
					AppLogger.flush();
					handleNotification(data,flg);
				}else{
					AppLogger.flush();
					
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
