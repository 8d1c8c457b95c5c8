package org.elretia.kololibrary.gcm.database;

import android.net.Uri;

/**
 * This class helps define the schema URIs for the {@link android.content.ContentProvider} class for the precomputed SQLite
 * database used to receive GCM server messages.
 * @see GcmDatabase
 */
public class GcmContract {

    /**
     * Content Authority for the Content Provider, prepended onto the URIs to create a unique URI.
     */
    public static final String CONTENT_AUTHORITY = "org.elretia.koloworld.gcm.provider";

    /**
     * The content provider's base content URI, is the result of:
     * content://" + CONTENT_AUTHORITY
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Friendly function for getting the uri of ministry_events
     * @see #BASE_CONTENT_URI
     * @see Resource
     * @return Uri object for viewing ministry events from the {@link android.content.ContentProvider} interface
     */
    public static Uri getMinistryEventsUri() {
        return BASE_CONTENT_URI.buildUpon().appendEncodedPath(Resource.MINISTRY_EVENTS).build();
    }

    /**
     * Friendly function for getting the uri of ministries
     * @see #BASE_CONTENT_URI
     * @see Resource
     * @return Uri object for viewing ministries from the {@link android.content.ContentProvider} interface
     */
    public static Uri getMinistriesUri() {
        return BASE_CONTENT_URI.buildUpon().appendEncodedPath(Resource.MINISTRIES).build();
    }

    /**
     * Resource Class for Content URI Resource Names
     * This is used to keep track of all of the available resources
     */
    class Resource {
        /**
         * These segments are registered with the provider's UriMatcher. Renaming one changes the
         * Uri each table answers to, and stored Uris would no longer match.
         */
        static final String MINISTRY_EVENTS = "ministry_events";
        static final String MINISTRIES = "ministries";
    }
}
