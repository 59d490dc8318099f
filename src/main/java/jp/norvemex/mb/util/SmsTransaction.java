/*
 * Wraps a helper and database opened in the constructor with a transaction already begun; inserts,
 * deletes and raw SQL all run inside it, and endTransaction must be called once to commit or roll
 * back and close both.
 */
package jp.norvemex.mb.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One write transaction on the SMS history; endTransaction(true) commits it, false rolls it back.
 */
public class SmsTransaction {
    private final DatabaseHelper helper;
    private final SQLiteDatabase db;

    public SmsTransaction(Context context, boolean writable) {
        helper = new DatabaseHelper(context);
        db = writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
        db.beginTransaction();
    }

    public static ContentValues createValues(int year, long time, String address, String body, String command,
            int notiType, int notiIconType, int listType, String imsi, int pictFlag, int readFlag) {
        ContentValues values = new ContentValues();
        values.put("sms_reception_year", year);
        values.put("sms_reception_time", time);
        values.put("sms_address", address);
        values.put("sms_message_body", body);
        values.put("sms_command", command);
        values.put("sms_noti_type", notiType);
        values.put("sms_noti_icon_type", notiIconType);
        values.put("sms_list_type", listType);
        values.put("sms_reception_imsi", imsi);
        values.put("sms_pict_flg", pictFlag);
        values.put("sms_read_flg", readFlag);
        // Every new row is stored as valid.
        values.put("sms_validity_flg", 1);
        return values;
    }

    public long insert(String table, ContentValues values) {
        // Throws on failure instead of returning -1.
        return db.insertOrThrow(table, null, values);
    }

    public int delete(String table, String where, String[] whereArgs) {
        // An empty or null where deletes every row of the table; the return is the row count
        // removed.
        return db.delete(table, where == null || where.length() == 0 ? null : where, whereArgs);
    }

    public int deleteById(String table, long id, String idColumn, String extraWhere) {
        // E.g. id 7 with extra "sms_read_flg = 1" gives "sms_reception_id = ? and sms_read_flg =
        // 1" bound to "7".
        String where = idColumn + " = ?";
        if (extraWhere != null) {
            where += " and " + extraWhere;
        }
        return db.delete(table, where, new String[] {String.valueOf(id)});
    }

    public void execSql(String sql) {
        db.execSQL(sql);
    }

    public void endTransaction(boolean commit) {
        if (commit) {
            // Without this mark, endTransaction rolls back every change made since the
            // constructor.
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        // The database and helper are closed, so the instance cannot be used after this.
        db.close();
        helper.close();
    }
}
