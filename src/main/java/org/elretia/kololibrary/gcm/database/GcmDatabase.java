package org.elretia.kololibrary.gcm.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * This class handles all of the database schemas for the GCM Push Database
 * These values represent the columns that will be in the database
 */
public class GcmDatabase extends SQLiteOpenHelper {

    /**
     * Static members related to the database are the database name, and the schema version number
     */
    public static final String DATABASE_NAME = "gcm.db";
    /**
     * Raising this number on an existing install runs onUpgrade, which drops and recreates both
     * tables and discards every stored row.
     */
    public static final int DATABASE_VERSION = 9;

    /**
     * Column name for timestamp, shared by all tables
     */
    public static final String COLUMN_NAME_TIMESTAMP = "timestamp";

    /**
     * Convenience constants for minimizing the size of huge SQL statements
     */
    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INTEGER = " INTEGER";
    /**
     * Each fragment starts with a space so names and types concatenate directly, e.g. "title" +
     * TYPE_TEXT gives "title TEXT".
     */
    private static final String TYPE_DOUBLE = " DOUBLE PRECISION";
    private static final String CONSTRAINT_NOT_NULL = " NOT NULL";
    private static final String COMMA_SEP = ", ";

    /**
     * Constructor that opens the database with the default name and version number
     * @param context
     */
    public GcmDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(TableMinistryEvents.SQL_CREATE);
        sqLiteDatabase.execSQL(TableMinistries.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // since we haven't specified any upgrading for next versions, deny its creation for now
        if (newVersion > DATABASE_VERSION) {
            throw new UnsupportedOperationException("GcmDatabase Doesn't Support Upgrading to this version of the database.");
        }
        // No data is migrated: both tables are dropped and rebuilt from the current schema.
        sqLiteDatabase.execSQL(TableMinistryEvents.SQL_DELETE_ENTRIES);
        sqLiteDatabase.execSQL(TableMinistries.SQL_DELETE_ENTRIES);
        onCreate(sqLiteDatabase);
    }

    /**
     * The structure for handling the Ministry Events, has the columns for the database
     * Timestamp records when the entry was stored on the phone
     */
    public static class TableMinistryEvents implements BaseColumns {
        /**
         * Package-private so the provider can map Uris to this table through getTable.
         */
        static final String TABLE_NAME = "MinistryEvents";
        public static final String COLUMN_NAME_REF_ID = "refId";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_ICON_URI = "iconUri";
        public static final String COLUMN_NAME_TIME_PRESENTED = "timePresented";
        public static final String COLUMN_NAME_LOC_LAT = "locationLat";
        public static final String COLUMN_NAME_LOC_LNG = "locationLng";

        /**
         * ON CONFLICT REPLACE on both the _id key and the (refId, timePresented) pair makes insert
         * an upsert. Inserting refId "a" at timePresented 100 twice leaves one row holding the
         * later values; "a" at 200 adds a second row.
         */
        private static final String SQL_CREATE =
                "CREATE TABLE " +
                        TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY ON CONFLICT REPLACE, " +
                        COLUMN_NAME_REF_ID + TYPE_TEXT + CONSTRAINT_NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_TITLE + TYPE_TEXT + CONSTRAINT_NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_ICON_URI + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_TIME_PRESENTED + TYPE_INTEGER + CONSTRAINT_NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_TIMESTAMP + TYPE_INTEGER + CONSTRAINT_NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_LOC_LAT + TYPE_DOUBLE + COMMA_SEP + // latitude and longitudes are doubles
                        COLUMN_NAME_LOC_LNG + TYPE_DOUBLE + COMMA_SEP +
                        // Refers to entries by refID and timePresented latest entry win any given instance
                        "UNIQUE (" + COLUMN_NAME_REF_ID + COMMA_SEP + COLUMN_NAME_TIME_PRESENTED + ") ON CONFLICT REPLACE" +
                        ") ";
        private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * _id: long (unique increment index)
     * refId: String (unique key)
     * name: String
     * timestamp: timeStampMillis
     */
    public static class TableMinistries implements BaseColumns {
        static final String TABLE_NAME = "Ministries";
        public static final String COLUMN_NAME_REF_ID = "refId";
        public static final String COLUMN_NAME_NAME = "name";

        /**
         * refId alone is unique here, so re-inserting a ministry with the same refId replaces the
         * older row along with its timestamp.
         */
        private static final String SQL_CREATE =
                "CREATE TABLE " +
                        TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY ON CONFLICT REPLACE, " +
                        COLUMN_NAME_REF_ID + TYPE_TEXT + CONSTRAINT_NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_NAME + TYPE_TEXT + CONSTRAINT_NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_TIMESTAMP + TYPE_INTEGER + CONSTRAINT_NOT_NULL + COMMA_SEP +
                        // Refers to entries by refID, latest entry wins for any given instance
                        "UNIQUE (" + COLUMN_NAME_REF_ID + ") ON CONFLICT REPLACE" +
                        ") ";
        private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
