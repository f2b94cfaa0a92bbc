/*
 * Opens mobileplus.db, creates the full schema from ContactRecord plus the data and
 * distributiongroups tables, and offers small helpers for sync flags, a key/value manager state
 * and distribution groups. The public constructor opens the database and runs onCreate again.
 * Every CREATE sits in its own try block, so objects that already exist only produce a log entry,
 * and missing ones get created. Helper methods open the database for each call and close it,
 * except getDistributionGroups, which returns a live cursor.
 */
package com.evrizo.mobile.android.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrizo.mobile.android.log.Logger;
import com.evrizo.mobile.android.providers.ContactsProvider;

public class ContactsSqlHelper extends SQLiteOpenHelper {
  private static final String TAG     = ContactsSqlHelper.class.getSimpleName();

  protected static final int DATABASE_VERSION = 2;

  protected static final String DATABASE_NAME = "mobileplus.db";

  /**
   * getWritableDatabase triggers onCreate or onUpgrade as the stored version requires. The
   * explicit onCreate after it then creates whatever table or view is still missing, and the
   * database is closed again before the constructor returns.
   */
  public ContactsSqlHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    SQLiteDatabase db = getWritableDatabase();
    onCreate(db);
    db.close();
  }

  private ContactsSqlHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Each statement is isolated so one failure, such as an existing table, does not skip the
    // rest. contacts and data come before view_contact_details, and pers_pres before
    // view_personal_details, because those views read them.
    try {
      db.execSQL(ContactRecord.SQL_CREATE_TABLE_CONTACT);
    } catch (SQLException e) {
      Logger.log("evrizo.debug", "Could not execute: SQL_CREATE_TABLE_CONTACT");
    }

    try {
      db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,cid TEXT,type INTEGER,data1 TEXT,data2 TEXT,data3 TEXT,data4 TEXT,data5 TEXT,data6 TEXT,FOREIGN KEY (cid) REFERENCES contacts(id) ON DELETE CASCADE )");
    } catch (SQLException e) {
      Logger.log("evrizo.debug", "Could not execute: SQL_CREATE_TABLE_DATA");
    }

    try {
      db.execSQL(ContactRecord.SQL_CREATE_VIEW_CONTACT_DETAILS);
    } catch (SQLException e) {
      Logger.log("evrizo.debug", "Could not execute: SQL_CREATE_VIEW_CONTACT_DETAILS");
    }

    try {
      db.execSQL(ContactRecord.SQL_CREATE_TABLE_IMAGES);
    } catch (SQLException e) {
      Logger.log("evrizo.debug", "Could not execute: SQL_CREATE_TABLE_IMAGES");
    }

    try {
      db.execSQL(ContactRecord.SQL_CREATE_TABLE_PERSONAL_PRESENCE);
    } catch (SQLException e) {
      Logger.log("evrizo.debug", "Could not execute: SQL_CREATE_TABLE_PERSONAL_PRESENCE");
    }

    try {
      db.execSQL(ContactRecord.SQL_CREATE_VIEW_PERSONAL_DETAILS);
    } catch (SQLException e) {
      Logger.log("evrizo.debug", "Could not execute: SQL_CREATE_VIEW_PERSONAL_DETAILS");
    }

    try {
      db.execSQL(ContactRecord.SQL_CREATE_TABLE_MANAGER_STATE);
    } catch (SQLException e) {
      Logger.log("evrizo.debug", "Could not execute: SQL_CREATE_TABLE_MANAGER_STATE");
    }

    try {
      db.execSQL(ContactRecord.SQL_CREATE_TABLE_IM_MESSAGES);
    } catch (SQLException e) {
      Logger.log("evrizo.debug", "Could not execute: SQL_CREATE_TABLE_IM_MESSAGES");
    }

    try {
      db.execSQL(ContactRecord.SQL_CREATE_TABLE_IM_SESSIONS);
    } catch (SQLException e) {
      Logger.log("evrizo.debug", "Could not execute: SQL_CREATE_TABLE_IM_SESSIONS");
    }
    try {
      db.execSQL("CREATE TABLE distributiongroups (_id  INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,name TEXT,type TEXT,loggedIn TEXT,nightMode TEXT,loggedInAgents TEXT,freeAgents TEXT,callsWaiting TEXT);");
    } catch(SQLException e) {
      Logger.log("evrizo.debug","Could not execute: Create table DistributionGroupsManager ");
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger.log("evrizo.debug",
        "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

    // The CREATE TABLE statements have no IF NOT EXISTS, so every table must be dropped before
    // onCreate can rebuild it under the new version.
    db.execSQL("DROP TABLE IF EXISTS " + ContactRecord.TABLE_CONTACTS);
    db.execSQL("DROP TABLE IF EXISTS " + ContactRecord.TABLE_DATA);
    db.execSQL("DROP TABLE IF EXISTS " + ContactRecord.TABLE_IMAGES);
    db.execSQL("DROP TABLE IF EXISTS " + ContactRecord.TABLE_PERSONAL_PRESENCE);
    db.execSQL("DROP TABLE IF EXISTS " + ContactRecord.TABLE_MANAGER_STATE);
    db.execSQL("DROP TABLE IF EXISTS " + ContactRecord.TABLE_IM_MESSAGES);
    db.execSQL("DROP TABLE IF EXISTS " + ContactRecord.TABLE_IM_SESSIONS);
    db.execSQL("DROP TABLE IF EXISTS distributiongroups");
    onCreate(db);
  }

  protected SQLiteDatabase getDatabase() {
    return this.getWritableDatabase();
  }

  public void invalidateVcardsAndImages() {
    SQLiteDatabase db = getWritableDatabase();
    try {
      ContentValues cv = new ContentValues();
      cv.put(ContactRecord.VCARD_SYNC_STATUS, ContactsProvider.SyncState.UPDATING.name());
      cv.put(ContactRecord.IMAGE_SYNC_STATUS, ContactsProvider.SyncState.UPDATING.name());

      // A null where clause updates every contacts row, marking both the vCard and the image as
      // UPDATING. An SQLException is ignored, and the finally block closes the database either
      // way.
      db.update(ContactRecord.TABLE_CONTACTS, cv, null, null);

    }catch(SQLException e) {
    }finally {
      db.close();
    }
  }

  public void setManagerState(String key, String value) {
    SQLiteDatabase db = this.getWritableDatabase();
    try {
      ContentValues cv = new ContentValues();
      cv.put("name", key);
      cv.put("state", value);

      // LIKE makes the match ignore ASCII case and treats % and _ in the key as wildcards, while
      // getManagerState matches with an exact =. When no row matches, the pair is inserted as a
      // new row.
      int success = db.update(ContactRecord.TABLE_MANAGER_STATE, cv, "name like ?", new String[] { key });
      if (success == 0) {
        // cv always holds two values, so the nullColumnHack argument never comes into play.
        db.insert(ContactRecord.TABLE_MANAGER_STATE, "null", cv);
      }
      db.close();
    } catch (SQLException e) {
      db.close();
    }
  }

  /**
   * Returns the state of the first row whose name equals key. It returns null when no row matches,
   * when the stored state is NULL, or when the query throws SQLException.
   */
  public String getManagerState(String key) {
    String value = null;
    SQLiteDatabase db = this.getReadableDatabase();
    try {
     Cursor c =  db.query(ContactRecord.TABLE_MANAGER_STATE,
                       new String[] {"state"},
                       "name = ?",
                       new String[] { key },
                       null,
                       null,
                       null);

      if (c.moveToFirst()) {
        value = c.getString(0);
      }
      c.close();
    } catch(SQLException e) {
      value = null;
    }finally {
      db.close();
    }

    return value;
  }

  /**
   * The database stays open because the returned cursor reads from it, and the caller must close
   * the cursor. An SQLException here reaches the caller.
   */
  public Cursor getDistributionGroups(){
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor c = db.query("distributiongroups",null,null,null,null,null,null);
    // TODO handle SQLException
    return c;
  }
}
