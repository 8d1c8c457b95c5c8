/*
 * Shared constants: a file provider authority, sleep bounds, notification channel names, a cache
 * lifetime, a log tag and loader IDs.
 */
package org.elretia.kololibrary;

@SuppressWarnings("WeakerAccess")
public class Constants
{
    public static final String shareFileProvider = "org.elretia.koloworld.share_file_provider";

    // Thread.sleep() expects milliseconds
    public static final int SLEEP_MINIMUM_IN_MILLISECONDS = 500;
    /**
     * 86,400,000 ms is 24 hours.
     */
    public static final int SLEEP_MAXIMUM_IN_MILLISECONDS = 86400000;

    // Channel names
    public final static String NOTIFICATION_CHAN_BIBLE = "Bible";
    public final static String NOTIFICATION_CHAN_DOWNLOAD = "Download";

    public static final long SPOKES_LIST_CACHE_TIME_IN_MILLISECONDS = 60 * 60 * 1000; // 1 hour

    public static final String TAG = "KoloLibrary";

    public static class LoaderIds // Loader IDs must be int
    {
        /**
         * Each ID must differ from any other ID used with the same LoaderManager.
         */
        public static final int TRACKED_PLAYBACKS_FRAGMENT = 100;
        public static final int MAKE_STORY_ACTIVITY_MINISTRY_ASSIGNMENTS = 101;
    }
}
