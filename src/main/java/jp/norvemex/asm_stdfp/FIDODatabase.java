/*
 * Stores authenticator state in an SQLite database named dbFido: key handles, a registration
 * counter and per-key signature counters. Methods open the connection on demand and close it
 * before returning. Only queryHasCount leaves an already-open connection open, which lets
 * createTables check for and create tables in one session. The constructor creates any missing
 * tables and then inserts a zero registration counter row. Counters are read into small holder
 * classes that fall back to zero when no row exists.
 */
package jp.norvemex.asm_stdfp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import unnamed.DebugUtil;

public final class FIDODatabase
  {
    SQLiteDatabase database;
    Context context;

    public FIDODatabase(Context aContext)
    {
      this.context = aContext;

      openDatabase();
      createTables();

      // Runs on every construction, so each new instance adds one more row with COUNTER 0, and
      // readRegCounter returns only the first row the query yields.
      ContentValues values = new ContentValues();
      values.put("COUNTER", 0);
      insertRow("TABLE_REG_COUNTER", values);
    }

    /**
     * Each byte becomes two lowercase hex digits, negative bytes included; for example, {0x0A,
     * (byte)0xFF} gives "0aff". readSignCounter builds its x'...' blob literal from this.
     */
    public static String toHex(byte[] bytes)
    {
      String result = "";
      for (byte b : bytes)
        result = result + String.format("%02x", b);
      return result;
    }

    private void openDatabase()
    {
      // Does nothing while a connection is already held.
      if (database == null) database = context.openOrCreateDatabase("dbFido", 0, null);
    }

    private boolean tableExists(String aName)
    {
      // Counts matching entries in sqlite_master, so the result is true only when a table with
      // that name exists.
      return queryHasCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + aName + "';");
    }

    private void closeDatabase() {
      if (database != null) {
        database.close();
        database = null;
      }
    }

    public final SignCounter readSignCounter(byte[] aRawKeyId)
    {
      openDatabase();
      SignCounter aSignCounter = new SignCounter(this);
      // The key is matched as a blob literal built from its hex form, so the lookup compares raw
      // bytes.
      String query = "SELECT COUNTER FROM TABLE_SIGN_COUNTER WHERE KEY_ID = x'" + toHex(aRawKeyId) + "'";
      Cursor cursor = database.rawQuery(query, null);
      if (cursor == null) {
        if (DebugUtil.isDebuggable(context)) {
          Log.e("FIDODatabase", "[readSignCounter] Raw query is failed.");
        }
        closeDatabase();
        return null;
      }
      int cnt = cursor.getCount();
      cursor.moveToFirst();
      // All matching rows are read, but only the first is returned; with no rows the caller gets a
      // counter of 0 and a null KeyID.
      SignCounter[] resultArrays = new SignCounter[cnt];
      for (int i = 0; i < cnt; i++) {
        resultArrays[i] = new SignCounter(this);
        resultArrays[i].KeyID = aRawKeyId;
        resultArrays[i].counter = cursor.getInt(0);
        cursor.moveToNext();
      }
      cursor.close();
      closeDatabase();
      if (cnt > 0) return resultArrays[0];
      return aSignCounter;
    }

    public final void createTables()
    {
      openDatabase();
      // Each table is created only if absent, so calling this again leaves existing data in place.
      if (!tableExists("TABLE_RAW_KEY_HANDLE"))
        database.execSQL("CREATE TABLE TABLE_RAW_KEY_HANDLE(KEY_ID blob not null, APP_ID blob, KHACCESS_TOKEN blob not null, USER_NAME blob not null)");
      if (!tableExists("TABLE_REG_COUNTER"))
        database.execSQL("CREATE TABLE TABLE_REG_COUNTER(COUNTER integer not null)");
      if (!tableExists("TABLE_SIGN_COUNTER"))
        database.execSQL("CREATE TABLE TABLE_SIGN_COUNTER(KEY_ID blob not null, COUNTER integer not null)");
      closeDatabase();
    }

    public final boolean queryHasCount(String aQuery)
    {
      int i = 0;
      // Records whether the caller already held a connection, because closing it here would null
      // database while createTables still needs it.
      boolean wasOpen = database != null;
      openDatabase();
      // Queries whose text lacks COUNT are not run and yield false; otherwise the first column of
      // the first row decides, and any positive count gives true.
      if (aQuery.matches(".*COUNT.*")) {
        Cursor cursor = database.rawQuery(aQuery, null);
        cursor.moveToFirst();
        i = cursor.getInt(0);
        cursor.close();
        i = i > 0 ? 1 : 0;
      }
      if (!wasOpen) closeDatabase();
      return i != 0;
    }

    public final boolean insertRow(String tableName, ContentValues contentValues)
    {
      openDatabase();
      try
      {
        // The insert is committed in its own transaction; on SQLException the connection is closed
        // and false is returned.
        database.beginTransaction();
        database.insert(tableName, null, contentValues);
        database.setTransactionSuccessful();
        database.endTransaction();
      } catch (SQLException e) {
        if (DebugUtil.isDebuggable(context))
          Log.e("FIDODatabase", "Exception", e);
        closeDatabase();
        return false;
      }
      closeDatabase();

      return true;
    }

    public final RegCounter readRegCounter()
    {
      openDatabase();
      RegCounter regCounter = new RegCounter(this);
      if (database == null) {
        closeDatabase();
        return null;
      }
      String[] columns = { "COUNTER" };
      Cursor cursor;
      if (database != null)
        cursor = database.query("TABLE_REG_COUNTER", columns, null, null, null, null, null, null);
      else {
        cursor = null;
      }
      if (cursor == null) {
        if (DebugUtil.isDebuggable(context)) {
          Log.e("FIDODatabase", "[readRegCounter] Raw query is failed.");
        }
        closeDatabase();
        return null;
      }
      // With several rows, as repeated construction produces, only the first counter is returned;
      // with none, the default 0 is returned.
      int cnt = cursor.getCount();
      cursor.moveToFirst();
      RegCounter[] resultArrays = new RegCounter[cnt];
      for (int i = 0; i < cnt; i++) {
        resultArrays[i] = new RegCounter(this);
        resultArrays[i].counter = cursor.getInt(0);
        cursor.moveToNext();
      }
      cursor.close();
      closeDatabase();
      if (cnt > 0) return resultArrays[0];
      return regCounter;
    }

    public final boolean execStatement(String aStatement)
    {
      openDatabase();
      try
      {
        database.beginTransaction();
        database.execSQL(aStatement);
        database.setTransactionSuccessful();
        database.endTransaction();
      } catch (SQLException e) {
        // A failing execSQL leaves the transaction open, and ending it without
        // setTransactionSuccessful rolls the statement back before the connection is closed.
        if (database.inTransaction()) database.endTransaction();
        closeDatabase();
        if (DebugUtil.isDebuggable(context))
          Log.e("FIDODatabase", "Exception", e);
        return false;
      }
      closeDatabase();

      return true;
    }

    /**
     * Holder for a TABLE_RAW_KEY_HANDLE row, with null byte fields and empty strings by default.
     */
    public static class RawKeyHandle
      {
        public byte[] KeyID;
        public byte[] KHAccessToken;
        public String AppID;
        public String UserName;
        final FIDODatabase database;

        public RawKeyHandle(FIDODatabase database)
        {
          this.database = database;

          KeyID = null;

          KHAccessToken = null;

          AppID = "";

          UserName = "";
        }
      }

    /**
     * Holder for the registration counter, which is 0 when no row is read.
     */
    public static class RegCounter
      {
        public int counter;
        final FIDODatabase database;

        public RegCounter(FIDODatabase database)
        {
          this.database = database;
          counter = 0;
        }
      }

    public static class SignCounter
      {
        public byte[] KeyID;
        public int counter;
        final FIDODatabase database;

        public SignCounter(FIDODatabase database)
        {
          this.database = database;

          KeyID = null;

          counter = 0;
        }

        /**
         * Builds a counter for the given key, starting at 0.
         */
        public SignCounter(FIDODatabase database, byte[] infoHashVal)
        {
          this.database = database;
          KeyID = infoHashVal;
          counter = 0;
        }
      }
  }
