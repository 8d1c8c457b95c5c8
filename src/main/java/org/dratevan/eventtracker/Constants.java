/*
 * Shared log tag, sleep bounds, and the tracker service's base address and resource paths.
 */
package org.dratevan.eventtracker;

class Constants
{
    public static final String TAG = "Media EventTracker";

    /**
     * Sleep bounds run from 500 ms to 86,400,000 ms, which is one day.
     */
    static final int SLEEP_MINIMUM_IN_MILLISECONDS =  500;          //  0.5 seconds
    static final int SLEEP_MAXIMUM_IN_MILLISECONDS =  24*60*60*1000;   //  24 hours

    static String TRACKER_SERVICE_BASE_URL = "https://analytics.tracker.example";
    static String TRACKER_SERVICE_SHARE_EVENT_RESOURCE = "ShareEvent/";
    static String TRACKER_SERVICE_VIDEO_PLAY_EVENT_RESOURCE = "VideoPlayEvent/";
}
