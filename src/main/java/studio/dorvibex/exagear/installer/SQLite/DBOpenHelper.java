/*
 * Defines and seeds the app's local SQLite schema through Android's SQLiteOpenHelper, which calls
 * onCreate when the database file does not exist yet and onUpgrade when the stored version is
 * below VERSION. A fresh install gets all six tables at version 3. Older installs get only the
 * tables their version lacked. Several tables are key/value stores whose values are kept as
 * strings such as "false", "0" or "2", so readers must parse them. The exagear table and its
 * defaults come from one helper that both paths share.
 */
package studio.dorvibex.exagear.installer.SQLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * File name in the app's databases directory. Changing it makes the helper open a new, empty
     * database and run onCreate again.
     */
    public static final String DB_NAME = "JackInstaller.db";
    public static final String TABLE_USER_DATA = "user_data";
    public static final String TABLE_USER_SET = "user_set";
    public static final String TABLE_APP_SET = "app_set";
    public static final String TABLE_APP_CRASH = "app_crash";
    public static final String TABLE_EXAGEAR_DATA = "exagear_data";
    public static final String TABLE_DOWN_DATA = "down_data";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old value, so each new
     * version needs a matching case there.
     */
    public static final int VERSION = 3;

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // "if not exists" lets each statement run against a database that already has the table
        // without failing. Every column except _id is not null, so inserts must supply them all.
        String sql = "create table if not exists `" + TABLE_USER_DATA + "` (" +
                "`_id` integer primary key autoincrement," +
                "`uid` integer not null," +
                "`name` varchar(1024) not null," +
                "`muuss` varchar(32) not null," +
                "`email` varchar(1024) not null," +
                "`admin` integer not null," +
                "`nickname` varchar(1024) not null," +
                "`gender` varchar(1024) not null," +
                "`birthday` varchar(1024) not null," +
                "`signature` varchar(1024) not null" +
                ")";
        sqLiteDatabase.execSQL(sql);

        // user_set and app_set share the same key/value shape. data_key has no unique constraint,
        // so the schema allows two rows with the same key.
        sql = "create table if not exists `" + TABLE_USER_SET + "`(" +
                "`_id` integer primary key autoincrement," +
                "`data_key` varchar(1024) not null," +
                "`data_value` varchar(1024) not null" +
                ")";
        sqLiteDatabase.execSQL(sql);

        sql = "create table if not exists `" + TABLE_APP_SET + "`(" +
                "`_id` integer primary key autoincrement," +
                "`data_key` varchar(1024) not null," +
                "`data_value` varchar(1024) not null" +
                ")";
        sqLiteDatabase.execSQL(sql);

        sql = "create table if not exists `" + TABLE_APP_CRASH + "` (" +
                "`_id` integer primary key autoincrement, " +
                "`crash_path` varchar(1024) not null" +
                ")";
        sqLiteDatabase.execSQL(sql);

        // Same definition as in both onUpgrade cases. A column change here must be mirrored there,
        // or fresh and upgraded databases will differ.
        sql = "create table if not exists `" + TABLE_DOWN_DATA + "` (" +
                "`_id` integer primary key autoincrement, " +
                "`task_id` varchar(1024) not null, " +
                "`task_type` varchar(1024) not null, " +
                "`task_status` varchar(1024) not null, " +
                "`task_path` varchar(1024) not null, " +
                "`task_url` varchar(1024) not null" +
                ")";
        sqLiteDatabase.execSQL(sql);

        // These default settings are written only on creation; onUpgrade does not insert them.
        ContentValues contentValues = new ContentValues();
        contentValues.put("data_key", "theme");
        contentValues.put("data_value", "2");
        sqLiteDatabase.insert(TABLE_USER_SET, null, contentValues);

        // One ContentValues is reused, and clear drops the previous row's pairs before the next
        // key and value are put.
        contentValues.clear();
        contentValues.put("data_key", "ROOTMode");
        contentValues.put("data_value", "false");
        sqLiteDatabase.insert(TABLE_USER_SET, null, contentValues);

        contentValues.clear();
        contentValues.put("data_key", "app_UserID");
        contentValues.put("data_value", "0");
        sqLiteDatabase.insert(TABLE_APP_SET, null, contentValues);

        createExagearTable(sqLiteDatabase);
    }

    /**
     * Each case brings a database straight to version 3 and then breaks instead of falling
     * through, which is why case 1 repeats the down_data table. Any other oldVersion leaves the
     * schema unchanged. Example: oldVersion 2 creates only down_data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;
        switch (oldVersion) {
            case 1:
                createExagearTable(db);
                sql = "create table if not exists `" + TABLE_DOWN_DATA + "` (" +
                        "`_id` integer primary key autoincrement, " +
                        "`task_id` varchar(1024) not null, " +
                        "`task_type` varchar(1024) not null, " +
                        "`task_status` varchar(1024) not null, " +
                        "`task_path` varchar(1024) not null, " +
                        "`task_url` varchar(1024) not null" +
                        ")";
                db.execSQL(sql);
                break;
            case 2:
                sql = "create table if not exists `" + TABLE_DOWN_DATA + "` (" +
                        "`_id` integer primary key autoincrement, " +
                        "`task_id` varchar(1024) not null, " +
                        "`task_type` varchar(1024) not null, " +
                        "`task_status` varchar(1024) not null, " +
                        "`task_path` varchar(1024) not null, " +
                        "`task_url` varchar(1024) not null" +
                        ")";
                db.execSQL(sql);
                break;
        }
    }

    /**
     * Creates the exagear key/value table and inserts eight default rows: four flags set to
     * "false" and four matching "_version" keys set to "0". The inserts do not check for existing
     * rows, so this must run once per database; it is called only from onCreate and from the
     * version 1 upgrade.
     */
    private void createExagearTable(SQLiteDatabase db) {
        String sql = "create table if not exists `" + TABLE_EXAGEAR_DATA + "`(" +
                "`_id` integer primary key autoincrement," +
                "`data_key` varchar(1024) not null," +
                "`data_value` varchar(1024) not null" +
                ")";
        db.execSQL(sql);

        ContentValues contentValues = new ContentValues();
        contentValues.put("data_key", "CRV5");
        contentValues.put("data_value", "false");
        db.insert(TABLE_EXAGEAR_DATA, null, contentValues);

        contentValues.clear();
        contentValues.put("data_key", "ED");
        contentValues.put("data_value", "false");
        db.insert(TABLE_EXAGEAR_DATA, null, contentValues);

        contentValues.clear();
        contentValues.put("data_key", "ET");
        contentValues.put("data_value", "false");
        db.insert(TABLE_EXAGEAR_DATA, null, contentValues);

        contentValues.clear();
        contentValues.put("data_key", "EX");
        contentValues.put("data_value", "false");
        db.insert(TABLE_EXAGEAR_DATA, null, contentValues);

        contentValues.clear();
        contentValues.put("data_key", "CRV5_version");
        contentValues.put("data_value", "0");
        db.insert(TABLE_EXAGEAR_DATA, null, contentValues);

        contentValues.clear();
        contentValues.put("data_key", "ED_version");
        contentValues.put("data_value", "0");
        db.insert(TABLE_EXAGEAR_DATA, null, contentValues);

        contentValues.clear();
        contentValues.put("data_key", "ET_version");
        contentValues.put("data_value", "0");
        db.insert(TABLE_EXAGEAR_DATA, null, contentValues);

        contentValues.clear();
        contentValues.put("data_key", "EX_version");
        contentValues.put("data_value", "0");
        db.insert(TABLE_EXAGEAR_DATA, null, contentValues);
    }
}
