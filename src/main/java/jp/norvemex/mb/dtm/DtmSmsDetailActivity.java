/*
 * Shows one received SMS in full. The record id comes from the launching intent's "dtm" long extra
 * and selects one valid row of sms_reception_table. The row's reception time (formatted by Util),
 * sender address and body fill three text views, which get empty strings when no row matches. The
 * cursor, database and helper are closed in the finally block whatever the outcome.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.DatabaseHelper;
import jp.norvemex.mb.util.Util;

public class DtmSmsDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dtm_sms_detail);

        Intent intent = getIntent();

        String timeStr = "";
        String mail = "";
        String mailDetail = "";

        TextView day = (TextView) findViewById(R.id.sms_detail_day_text);
        TextView mailTo = (TextView) findViewById(R.id.sms_detail_mail_text);
        TextView mailText = (TextView) findViewById(R.id.sms_detail_text);
        
        long dbId = 0;
        
        if (intent != null) {
        	// A missing intent or extra leaves the id at 0, and the query then matches only a row
        	// whose id is 0.
        	dbId = intent.getLongExtra("dtm", 0);
        }
    	AppLogger.debug("dbId:" + dbId);
    	AppLogger.debug("timeStr:" + timeStr);

    	//SMS受信時刻、送信元アドレス、本文をDBより取り出す
        DatabaseHelper dbSms = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase readDbSms = dbSms.getReadableDatabase();    	
    	
    	// Rows with sms_validity_flg other than 1 never match, so an invalidated message shows as
    	// blank. The column order here fixes the indices 0, 1 and 2 read below.
    	Cursor readC = readDbSms.rawQuery("SELECT sms_reception_time , sms_address , sms_message_body FROM sms_reception_table WHERE sms_validity_flg = 1 and sms_reception_id = " + dbId, null);

        try {
        	// Only the first row is read; the id is matched exactly, so more than one row is not
        	// expected.
        	if (readC.getCount() > 0) {
        		readC.moveToFirst();

        		AppLogger.debug("readC.getString(0):" + readC.getString(0));

        		// 受信時刻
        		timeStr = Util.formatSlashDateTime(readC.getLong(0));

        		// 送信元アドレス
        		mail = readC.getString(1);

        		// 本文
        		mailDetail = readC.getString(2);
        	} else {
        		AppLogger.debug("DBに登録がありません");        		
        	}        	
            // These setters run in both branches, so with no matching row the three views are set
            // to the empty initial strings.
            day.setText(timeStr);
            mailTo.setText(mail);
            mailText.setText(mailDetail);
        } catch (Exception e) {
        	// データ取得失敗
            e.printStackTrace();
        }finally {
             // The cursor is closed first, then the database, then the helper that opened it.
             if(readC != null){
                 readC.close();
             }
             if(readDbSms != null){
            	 readDbSms.close();
             }
             if(dbSms != null){
            	 dbSms.close();
             }
         }

	}
}
