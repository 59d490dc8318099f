/*
 * Stores registration key handles per user in an app-private SQLite database and looks them up by
 * user name. openDatabase opens the connection lazily, and the public query methods close it
 * before returning, so each call reopens it. tableExists is the exception: it leaves the
 * connection open so callers can keep using the database field. User names are matched as blob
 * literals built from the hex of their bytes, key IDs are returned as URL-safe Base64, and
 * createTables builds the three tables when they are absent.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

public final class FidoDatabase {

    /**
     * Kept so the database can be reopened after every close.
     */
    private Context context = null;
    /**
     * Non-null exactly while a connection is open; openDatabase checks it to decide whether to
     * reopen, and closeDatabase resets it to null.
     */
    SQLiteDatabase database = null;
    /**
     * Gates error logging only.
     */
    boolean verbose = false;

    public FidoDatabase(Context context, boolean isDebug) {

        this.context = context;
        verbose = isDebug;

        openDatabase();
    }

    /**
     * Does nothing while a connection is open. openOrCreateDatabase creates "dbFido" in the app's
     * private database directory when it is missing.
     */
    final void openDatabase() {
        if (database != null) {
            return;
        }

        String databaseName = "dbFido";
        database = context.openOrCreateDatabase(databaseName, SQLiteDatabase.OPEN_READWRITE, null);
    }

    /**
     * Counts sqlite_master entries of type table with the given name, and any count above zero
     * means the table exists. The connection is left open afterwards.
     */
    final boolean tableExists(String tableName) {
        String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + tableName + "';";

        openDatabase();

        if (sql.matches(".*COUNT.*")) {
            Cursor cursor = database.rawQuery(sql, null);

            // COUNT(*) always returns exactly one row, so moveToFirst succeeds even for a missing
            // table, whose count is 0.
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            cursor.close();

            if (result > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Applies the update inside a transaction with no where arguments, so whereClause must be
     * complete SQL. Returns false on SQLException; the connection is closed on both paths.
     */
    final boolean updateRow(String tableName, ContentValues contentValues, String whereClause) {
        openDatabase();

        try {
            database.beginTransaction();
            try {
                database.update(tableName, contentValues, whereClause, null);
                database.setTransactionSuccessful();
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran; an exception thrown
                // by update skips that call, so the transaction rolls back.
                database.endTransaction();
            }
        } catch (SQLException e) {
            if (verbose == true) {
                Log.e("Database", "Exception", e);
            }
            closeDatabase();
            return false;
        }

        closeDatabase();
        return true;
    }

    /**
     * Calling this again after a close does nothing.
     */
    final void closeDatabase() {

        if (database == null) {
            return;
        }

        database.close();
        database = null;
    }

    /**
     * True when at least one key handle row exists for the user; duplicate rows still give true.
     */
    public final boolean isUserRegistered(String userName) {
        String query = null;
        int count =0;
        Cursor cursor;
        openDatabase();

        StringBuilder hexString = new StringBuilder();
        // getBytes uses the platform default charset, and each byte becomes two lowercase hex
        // digits. For example "ab" gives "6162", so the query compares the blob column USER_NAME
        // with x'6162'.
        for (final byte b : userName.getBytes()) {
            hexString.append(String.format("%02x", b & 0xff));
        }

        query = new StringBuilder("SELECT USER_NAME FROM TABLE_RAW_KEY_HANDLE WHERE USER_NAME = x'").append(hexString.toString()).append("'").toString();

        cursor = database.rawQuery(query, null);

        if (cursor == null) {
            if (verbose) {
                Log.e("Database", "[isExistUser] Raw query is failed.");
            }
            closeDatabase();
            return false;
        }

        count = cursor.getCount();

        cursor.close();
        closeDatabase();

        if (count > 0 ) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns the KEY_ID of the first row matching the user, or null when no row matches or its
     * key is null.
     */
    public final String getKeyId(String userName) {
        String result = null;
        String hexString;
        String query;
        byte[] keyId = null;
        Cursor cursor;
        int index;

        openDatabase();

        StringBuilder sHexString = new StringBuilder();

        for (final byte b : userName.getBytes()) {
            sHexString.append(String.format("%02x", b & 0xff));
        }

        hexString = sHexString.toString();

        query = new StringBuilder("SELECT KEY_ID FROM TABLE_RAW_KEY_HANDLE WHERE USER_NAME = x'")
                .append(hexString)
                .append("'")
                .toString();

        cursor = database.rawQuery(query, null);

        if (cursor == null) {
            if (verbose) {
                Log.e("Database", "[getKeyId] Raw query is failed.");
            }
            closeDatabase();
            return result;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            closeDatabase();
            return result;
        }

        index = cursor.getColumnIndex("KEY_ID");
        keyId = cursor.getBlob(index);

        if (keyId == null) {
            cursor.close();
            closeDatabase();
            return result;
        }

        cursor.close();
        closeDatabase();

        // These flags give the URL-safe alphabet without '=' or line breaks; for key bytes 0xFB
        // 0xFF the standard alphabet would give "+/8=", but this gives "-_8".
        result = Base64.encodeToString(keyId, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        return result;
    }

    /**
     * Creates each of the three tables only when tableExists reports it missing, so repeated calls
     * keep existing rows. The calls rely on tableExists leaving the connection open between
     * checks.
     */
    public final void createTables() {

        openDatabase();

        boolean exists = false;
        exists = tableExists("TABLE_RAW_KEY_HANDLE");

        if(exists == false){
            database.execSQL(getCreateKeyRawHandleSql());
        }

        exists = tableExists("TABLE_REG_COUNTER");
        if(exists == false){
            database.execSQL(getCreateKeyRawCounterSql());
        }

        exists = tableExists("TABLE_SIGN_COUNTER");
        if(exists == false){
            database.execSQL(getCreateKeySignCounter());
        }

        closeDatabase();
    }

    /**
     * Works like getKeyId, but returns APP_ID from the first matching row decoded with the
     * platform default charset, or null.
     */
    public final String getAppId(String userName) {
        String result = null;
        String query = null;
        byte[] appId = null;
        Cursor cursor = null;
        int index = 0;

        openDatabase();

        StringBuilder sHexString = new StringBuilder();
        for (final byte b : userName.getBytes()) {
            sHexString.append(String.format("%02x", b & 0xff));
        }

        query = new StringBuilder("SELECT APP_ID FROM TABLE_RAW_KEY_HANDLE WHERE USER_NAME = x'").append(sHexString.toString()).append("'").toString();

        cursor = database.rawQuery(query, null);

        if (cursor == null) {
            if (verbose) {
                Log.e("Database", "[getAppId] Raw query is failed.");
            }

            closeDatabase();
            return result;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            closeDatabase();
            return result;
        }

        index = cursor.getColumnIndex("APP_ID");
        appId = cursor.getBlob(index);

        if (appId == null) {
            cursor.close();
            closeDatabase();
            return result;
        }
        cursor.close();
        closeDatabase();

        result = new String(appId);
        return result;
    }

    /**
     * One row per key handle; APP_ID is the only nullable column.
     */
    private String getCreateKeyRawHandleSql() {
        return "CREATE TABLE TABLE_RAW_KEY_HANDLE("
                + "KEY_ID blob not null, "
                + "APP_ID blob, "
                + "KHACCESS_TOKEN blob not null, "
                + "USER_NAME blob not null"
                + ")";
    }

    private String getCreateKeyRawCounterSql() {
        return "CREATE TABLE TABLE_REG_COUNTER("
                + "COUNTER integer not null"
                + ")";
    }

    private String getCreateKeySignCounter() {
        return "CREATE TABLE TABLE_SIGN_COUNTER("
                + "KEY_ID blob not null, "
                + "COUNTER integer not null"
                + ")";
    }
}
