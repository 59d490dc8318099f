package jp.norvemex.mb.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SMS reception history. Column order matters: readers of "SELECT *" take the id from column 0,
 * the claim year from 1 and the SMS command from 5.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "dtm_sms.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms_reception_table ("
                + "sms_reception_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sms_reception_year INTEGER, "
                + "sms_reception_time INTEGER, "
                + "sms_address TEXT, "
                + "sms_message_body TEXT, "
                + "sms_command TEXT, "
                + "sms_noti_type INTEGER, "
                + "sms_noti_icon_type INTEGER, "
                + "sms_list_type INTEGER, "
                + "sms_reception_imsi TEXT, "
                + "sms_pict_flg INTEGER, "
                + "sms_read_flg INTEGER, "
                + "sms_validity_flg INTEGER DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
