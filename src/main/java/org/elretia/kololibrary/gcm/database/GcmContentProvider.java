/*
 * Exposes the GCM SQLite database as a content provider for two resources, ministry events and
 * ministries, each with its own content URI. A static UriMatcher turns each URI into a code, and
 * getTable maps that code to a table name, so query, insert, delete and update all reject any
 * other URI with an IllegalArgumentException. onCreate opens one writable connection, and every
 * operation uses it while holding a lock on the provider. Each write notifies the ContentResolver
 * so that cursors from query, which are registered on their URI, can refresh.
 */
package org.elretia.kololibrary.gcm.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a similar interface to the {@link android.database.sqlite.SQLiteDatabase} class to the GCM classes in this project
 * This provides a simple way to insert, query, and delete, and update data that was sent from the GCM server
 */
public class GcmContentProvider extends ContentProvider {
    private static final Logger logger = LoggerFactory.getLogger(GcmContentProvider.class);

    /**
     * Codes 1 and 2 cover the two resource paths; any other URI matches as NO_MATCH and falls to
     * the default branches below.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int QUERY_TYPE_MINISTRY_EVENTS = 1;
    private static final int QUERY_TYPE_MINISTRIES = 2;

    /**
     * Both fields are set in onCreate and must exist before any query or write; all calls share
     * the single writable connection.
     */
    GcmDatabase gcmDatabase;
    SQLiteDatabase sqLiteDatabase;

    static {
        sUriMatcher.addURI(GcmContract.CONTENT_AUTHORITY, GcmContract.Resource.MINISTRY_EVENTS, QUERY_TYPE_MINISTRY_EVENTS);
        sUriMatcher.addURI(GcmContract.CONTENT_AUTHORITY, GcmContract.Resource.MINISTRIES, QUERY_TYPE_MINISTRIES);
    }


    @Override
    public boolean onCreate() {
        gcmDatabase = new GcmDatabase(getContext());
        sqLiteDatabase = gcmDatabase.getWritableDatabase();

        return true;
    }

    protected void finalize() throws Throwable{
        super.finalize();
        sqLiteDatabase.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.trace("Query queryUri: {}", uri);

        Cursor cursor;

        // Access is serialized on the provider instance so that concurrent calls do not interleave
        // on the shared connection.
        synchronized (this) {
            cursor = sqLiteDatabase.query(GcmContentProvider.getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }

        // automatically notify the URI changes when queries are performed on it (for observing changes)
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri returnUri;

        // Picks the canonical URI to notify; an unknown URI throws here before anything is
        // written.
        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
            case QUERY_TYPE_MINISTRY_EVENTS:
                returnUri = GcmContract.getMinistryEventsUri();
                break;
            case QUERY_TYPE_MINISTRIES:
                returnUri = GcmContract.getMinistriesUri();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Each insert is stamped with the current epoch milliseconds to fill the NOT NULL
        // timestamp column; the caller's ContentValues object is changed in place.
        long timeStamp = System.currentTimeMillis();
        if (contentValues != null) {
            contentValues.put(GcmDatabase.COLUMN_NAME_TIMESTAMP, timeStamp);
        }

        long rowId;

        synchronized (this) {
            // A refId that is already present replaces the old row through the table's ON CONFLICT
            // REPLACE rules; SQLiteDatabase.insert reports failure as -1.
            rowId = sqLiteDatabase.insert(GcmContentProvider.getTable(uri), null, contentValues);
        }

        if (rowId >= 0) {
            if (returnUri != null && getContext() != null) {
                getContext().getContentResolver().notifyChange(returnUri, null);
            }

            // On success this returns the URI that was passed in, not a URI for the new row.
            return uri;
        } else {
            logger.error("Could not insert content values: " + contentValues + ", for " + uri);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int deletedRows;

        synchronized (this) {
            deletedRows = sqLiteDatabase.delete(GcmContentProvider.getTable(uri), selection, selectionArgs);
        }

        // Observers are notified only when rows actually changed; false means the change is not
        // pushed to sync adapters.
        if (deletedRows > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return deletedRows;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int affectedRows;

        synchronized (this) {
            affectedRows = sqLiteDatabase.update(GcmContentProvider.getTable(uri), contentValues, selection, selectionArgs);
        }

        if (affectedRows > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return affectedRows;
    }

    /**
     * Returns the proper table name for the database
     * @param uri The uri passed in
     * @return String representing the table name
     */
    public static String getTable(Uri uri) {
        // All four operations use this; for example, a URI with the path ministries yields the
        // Ministries table.
        switch (GcmContentProvider.sUriMatcher.match(uri)) {
            case QUERY_TYPE_MINISTRY_EVENTS:
                return GcmDatabase.TableMinistryEvents.TABLE_NAME;
            case QUERY_TYPE_MINISTRIES:
                return GcmDatabase.TableMinistries.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unsupported Uri: " + uri.toString());
        }
    }
}
