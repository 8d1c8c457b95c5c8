package org.elretia.kololibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

/**
 * Single shared helper for "koloafrica_db". Raising the version number 5 triggers onUpgrade on
 * existing installs.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper mDbHelper;
    private DatabaseHelper(Context context) {
        super(context, DBContent.DB_FILENAME, null, DBContent.DB_VER);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The application
     * context keeps the helper from holding an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context ctx) {
        if (mDbHelper == null) {
            // because we made the constructor "private", this can only get called
            // from within the class. This ensures that there is only ever one
            // instance of "DatabaseHelper"

            mDbHelper = new DatabaseHelper(ctx.getApplicationContext());
            Log.d("DatabaseHelper", "New DatabaseHelper instance created");
        }
        Log.d("DatabaseHelper", "Returning DatabaseHelper instance");
        return mDbHelper;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Both calls throw, so the singleton can never be copied.
        super.clone();
        throw new CloneNotSupportedException();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Repairs are attempted only on a writable database, since ALTER and DROP need write
        // access.
        if (!db.isReadOnly()) {
            // check to see if the columns we need exist in our local database,
            // if not, add them to the table
            checkDownloadsTable(db);

            // check to see if the recent languages table has the proper structure
            checkRecentLanguagesTable(db);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create tables here
        db.execSQL("create table IF NOT EXISTS language_table (_id integer primary key autoincrement, " +
                "name text not null, " +
                "iso_code text not null, " +
                "dbt_code text);");
        db.execSQL("create table IF NOT EXISTS downloads_table (_id integer primary key autoincrement, " +
                "name text not null, " +
                "language text not null, " +
                "ref_id text, " +
                "filename text not null, " +
                "thumbnail_url text, " +
                "url text not null, " +
                "session_id text, " +
                "view_count int, " +
                "filesize int, " +
                "download_status int, " +
                "media_type text not null);");
        db.execSQL("CREATE TABLE IF NOT EXISTS Authorizations\n" +
                " (_id integer primary key ON CONFLICT REPLACE autoincrement, \n" +
                "name text not null, \n" +
                "key text not null UNIQUE ON CONFLICT REPLACE, \n" +
                "timestamp integer not null \n" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("KoloLibrary", "JFSQLiteHelper: Upgrading database from version " + oldVersion + " to " + newVersion);
        // onCreate() after the ALTER adds any tables that are still missing, because each CREATE
        // uses IF NOT EXISTS.
        if (oldVersion == 1 && newVersion >= 2) {
            // we're going from V1 to V2, meaning the new download status column
            // needs to be added to the database
            db.execSQL("ALTER TABLE downloads_table ADD COLUMN download_status int");
            onCreate(db);
        }
        if (oldVersion < 3 && newVersion >= 3) {
            // We replaced the V2 recent languages table with a new format.
            // Drop the old table and let it get recreated as the new format
            // the next time it needs to be accessed
            Log.i("KoloLibrary", "DatabaseHelper: Dropping old RecentLanguagesTable");
            db.execSQL("DROP TABLE IF EXISTS recent_languages");
        }
        // This step only logs; it changes no data.
        if (oldVersion < 4 && newVersion >= 4) {
            Log.i("KoloLibrary", "DatabaseHelper: Converting URLs to URL_LOWs");
        }
        // This must match the Authorizations definition in onCreate(), because new databases skip
        // onUpgrade.
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Authorizations\n" +
                    " (_id integer primary key ON CONFLICT REPLACE autoincrement, \n" +
                    "name text not null, \n" +
                    "key text not null UNIQUE ON CONFLICT REPLACE, \n" +
                    "timestamp integer not null \n" +
                    ");");
        }
    }

    /**
     * A probe query on the name column. An SQLiteException means the table has an old layout, so
     * it is dropped.
     */
    private void checkRecentLanguagesTable(SQLiteDatabase db) {
        boolean exists = DBContent.getInstance().isTableExists(db, "recent_languages");

        if (exists) {
            try {
                Cursor cur = db.query("recent_languages", new String[]{"name"}, null, null, null, null, null);
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (SQLiteException ex) {
                // We threw an exception when querying the table, which means the
                // table needs to be dropped, it will get recreated next time
                // it's needed by the recent languages list
                db.execSQL("DROP TABLE IF EXISTS recent_languages");
            }
        }
    }

    /**
     * Runs on every writable open. Each listed column is queried, and any column that fails the
     * query is added with the type given.
     */
    private static void checkDownloadsTable(SQLiteDatabase db) {
        HashMap<String, String> fields = new HashMap<String,String>();
        fields.put("session_id", "text");
        fields.put("view_count", "int");
        fields.put("download_status", "int");
        for (String key : fields.keySet()) {
            String value = fields.get(key);

            try {
                Cursor cur = db.query("downloads_table", new String[]{key}, null, null, null, null, null);
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (SQLiteException ex) {
                // Column didn't exist when we tried to read it
                db.execSQL("ALTER TABLE downloads_table ADD COLUMN " + key + " " + value);
            }
        }
    }
}
