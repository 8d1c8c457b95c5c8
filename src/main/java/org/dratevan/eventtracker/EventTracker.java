/*
 * Singleton front end that builds analytics event reports and hands them to a bound
 * EventTrackerService for sending. initialize stores the app identity, starts location updates and
 * binds the service; the connection callback then records the service instance and the bound flag
 * that postReport checks. Report factories stamp each report with device and app info, optional
 * user ids and the last known location before adding their own fields. Play reports are timed
 * across start, pause, resume and stop calls, and playStopped adds view time and engagement before
 * posting.
 */
package org.dratevan.eventtracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.UUID;

import org.dratevan.common.LocationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTracker
{
    private static final String DEVICE_TYPE_PHONE = "handheld";
    private static final String DEVICE_TYPE_TABLET = "tablet";
    private static final String TYPE_MOBILE = "mobile";
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static EventTracker instance;

    static final Logger logger = LoggerFactory.getLogger(EventTracker.class);

    private String applicationKey;
    private String appName;
    private String appVersion;
    /**
     * Optional identifiers; tagDeviceInfo copies each one that is non-null into a report's custom
     * fields.
     */
    private String appStorePackageName = null;
    private String adobeMarketingCloudId = null;
    private String theKeyGuid = null;
    private String theKeySsoGuid = null;
    private String theKeyGrPersonId = null;
    private String userId = null;

    private ServiceConnection serviceConnection = new EventTrackerServiceConnection();
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; postReport drops reports
     * while it is false.
     */
    private boolean boundToService;

    private LocationService locationService;
    /**
     * Stays null until the service connects; until then tagDeviceInfo treats the device as a
     * phone.
     */
    private EventTrackerService eventTrackerService;

    public static final String SCREEN_NAME_VIDEO_DETAILS = "Video Details";
    public static final String SCREEN_NAME_OTHER = "Other";
    public static final String SCREEN_NAME_POST_ROLL = "Post Roll";
    public static final String SCREEN_NAME_DOWNLOADS = "Downloads";
    public static final String SCREEN_NAME_FAVORITES = "Favorites";
    public static final String SCREEN_NAME_HISTORY = "History";

    // Sharing Methods: Email, Twitter, Facebook, Embed URL Copy, and Any others
    public static final String SHARE_METHOD_EMAIL = "Email";
    public static final String SHARE_METHOD_BT_3GP = "Bluetooth 3GP";
    public static final String SHARE_METHOD_TWITTER = "Twitter";
    public static final String SHARE_METHOD_FACEBOOK = "Facebook";
    public static final String SHARE_METHOD_URL = "Embed URL Copy";

    /**
     * Private so that getInstance is the only way to get a tracker.
     */
    private EventTracker() {
        // Block default constructor from being instantiated.
    }

    /**
     * Read by the network layer to fill the apiKey request parameter; null until initialize runs.
     */
    protected String getApplicationKey()
    {
        return applicationKey;
    }

    public void setAppStorePackageName(String appStorePackageName) { this.appStorePackageName = appStorePackageName; }

    public void setAdobeMarketingCloudId(String adobeMarketingCloudId) { this.adobeMarketingCloudId = adobeMarketingCloudId; }

    public void setTheKeyGuid(String theKeyGuid) { this.theKeyGuid = theKeyGuid; }

    public void setTheKeySsoGuid(String theKeySsoGuid) { this.theKeySsoGuid = theKeySsoGuid; }

    public void setTheKeyGrPersonId(String theKeyGrPersonId) { this.theKeyGrPersonId = theKeyGrPersonId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getAdobeMarketingCloudId() {
        return adobeMarketingCloudId;
    }

    public String getTheKeyGuid() {
        return theKeyGuid;
    }

    public String getTheKeySsoGuid() {
        return theKeySsoGuid;
    }

    public String getTheKeyGrPersonId() {
        return theKeyGrPersonId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The first call creates the tracker and every later call returns the same one.
     */
    public static EventTracker getInstance()
    {
        if(instance == null)
        {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * Must run before reports can be posted, since it starts the binding that sets boundToService.
     * It clears appStorePackageName, so setAppStorePackageName has to be called after it; the
     * other optional ids are kept.
     */
    public void initialize(Context context, String applicationKey, String appName, String appVersion)
    {
        // Binding with the application context ties the service connection to the app rather than
        // to the calling component.
        Context rootContext = context.getApplicationContext();

        this.applicationKey = applicationKey;
        this.appName = appName;
        this.appVersion = appVersion;
        this.appStorePackageName = null;

        LocationService.start(rootContext);
        LocationService.startListening();

        Intent intent = new Intent(context, EventTrackerService.class);

        // When bindService returns false only an error is logged, and boundToService stays false,
        // so later postReport calls drop their reports.
        if(rootContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) == false)
        {
            logger.error("Unable to bind to service!");
        }

        logger.trace("EventTracker Initialized");
    }

    /**
     * Receives the bound EventTrackerService and flips boundToService as the system connects or
     * disconnects it.
     */
    class EventTrackerServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // A null name or any other component is logged and ignored, so the binder is cast only
            // for the expected service class.
            if(name == null || name.getClassName().equals("org.dratevan.eventtracker.EventTrackerService") == false)
            {
                String className = (name != null) ? name.getClassName() : null;
                logger.warn("Unexpected service connected: {}", className);
                return;
            }

            EventTrackerService.EventTrackerServiceBinder eventTrackerServiceBinder = (EventTrackerService.EventTrackerServiceBinder)binder;

            eventTrackerService = eventTrackerServiceBinder.getService();
            boundToService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            boundToService = false;
        }
    }

    /**
     * Key names for report fields; ShareEvents and PlayEvents inherit these and add their own.
     */
    static class Events
    {
        static final String REF_ID = "refId";
        static final String API_SESSION_ID = "apiSessionId";
        static final String MEDIA_COMPONENT_ID = "mediaComponentId";
        static final String LANGUAGE_ID = "languageId";
        static final String LATITUDE = "latitude";
        static final String LONGITUDE = "longitude";
        static final String UUID = "uuid";
        static final String TIMESTAMP = "timestamp";
        static final String DEVICE_FAMILY = "deviceFamily";
        static final String DEVICE_TYPE = "deviceType";
        static final String DEVICE_NAME = "deviceName";
        static final String DEVICE_OS = "deviceOs";
        static final String APP_NAME = "appName";
        static final String APP_VERSION = "appVersion";
        static final String APP_STORE_PACKAGE_NAME = "appStorePackageName";
        static final String ADOBE_MARKETING_CLOUD_ID = "adobeMarketingCloudId";
        static final String THE_KEY_GUID = "theKeyGuid";
        static final String THE_KEY_SSO_GUID = "theKeySsoGuid";
        static final String THE_KEY_GR_PERSON_ID = "theKeyGrPersonId";
        static final String USER_ID = "nexusUserId";
        static final String TYPE = "type";
        static final String CUSTOM = "custom";
    }

    static class ShareEvents extends Events
    {
        static final String SHARE_METHOD = "shareMethod";
        static final String APP_SCREEN = "appScreen";
    }

    static class PlayEvents extends Events
    {
        static final String IS_STREAMING = "isStreaming";
        static final String MEDIA_VIEW_TIME_IN_SECONDS = "mediaViewTimeInSeconds";
        static final String MEDIA_ENGAGEMENT_OVER_75_PERCENT = "mediaEngagementOver75Percent";

        static final String SUBTITLE_LANGUAGE_ID = "subtitleLanguageId";
    }

    /**
     * Identifies the media by refId; the overload below uses mediaComponentId and languageId
     * instead.
     */
    public PlayEventReport createPlayEventReport(String refId, String apiSessionId, boolean isStreaming)
    {
        PlayEventReport ret = new PlayEventReport();

        tagDeviceInfo(ret);

        ret.add(Events.REF_ID, refId);
        ret.add(Events.API_SESSION_ID, apiSessionId);
        ret.add(PlayEvents.IS_STREAMING, isStreaming);

        return ret;
    }

    public PlayEventReport createPlayEventReport(String mediaComponentId, String languageId, String apiSessionId, boolean isStreaming)
    {
        PlayEventReport ret = new PlayEventReport();

        tagDeviceInfo(ret);

        ret.add(Events.MEDIA_COMPONENT_ID, mediaComponentId);
        ret.add(Events.LANGUAGE_ID, languageId);
        ret.add(Events.API_SESSION_ID, apiSessionId);
        ret.add(PlayEvents.IS_STREAMING, isStreaming);

        return ret;
    }

    /**
     * Builds the shared share fields first, then adds refId to identify the media.
     */
    public ShareEventReport createShareEventReport(String refId, String apiSessionId, String shareMethod, String appScreen)
    {
        ShareEventReport ret = createShareEventReportWithoutMedia(apiSessionId, shareMethod, appScreen);

        tagDeviceInfo(ret);

        ret.add(Events.REF_ID, refId);

        return ret;
    }

    public ShareEventReport createShareEventReport(String mediaComponentId, String languageId, String apiSessionId, String shareMethod, String appScreen)
    {
        ShareEventReport ret = createShareEventReportWithoutMedia(apiSessionId, shareMethod, appScreen);

        ret.add(Events.MEDIA_COMPONENT_ID, mediaComponentId);
        ret.add(Events.LANGUAGE_ID, languageId);

        return ret;
    }

    /**
     * A null shareMethod is sent as Generic, while a null appScreen is left out of the report
     * entirely.
     */
    private ShareEventReport createShareEventReportWithoutMedia(String apiSessionId, String shareMethod, String appScreen)
    {
        ShareEventReport ret = new ShareEventReport();

        tagDeviceInfo(ret);

        if(shareMethod == null)
        {
            shareMethod = "Generic";
        }

        ret.add(Events.API_SESSION_ID, apiSessionId);
        ret.add(ShareEvents.SHARE_METHOD, shareMethod);
        if(appScreen != null)
        {
            ret.add(ShareEvents.APP_SCREEN, appScreen);
        }

        return ret;
    }

    /**
     * Adds latitude and longitude only when a last location exists; if LocationService was not
     * started, a warning is logged and the report goes out without coordinates.
     */
    private void tagLocation(EventReport report)
    {
        try
        {
            Location location = LocationService.getLastLocation();

            if(location != null)
            {
                report.add(EventTracker.Events.LATITUDE, location.getLatitude());
                report.add(EventTracker.Events.LONGITUDE, location.getLongitude());
            }
        }
        catch (LocationService.ClassNotInitialized exception)
        {
            logger.warn("Error getting last location for EventReport", exception);
        }
    }

    /**
     * Fills the fields every report shares: wall-clock timestamp in milliseconds, a fresh random
     * uuid, the mobile type, manufacturer, model, the word Android followed by the OS release
     * string, plus app name and version.
     */
    private void tagDeviceInfo(EventReport report)
    {
        report.add(EventTracker.Events.TIMESTAMP, System.currentTimeMillis());
        report.add(EventTracker.Events.UUID, UUID.randomUUID().toString());
        report.add(EventTracker.Events.TYPE, TYPE_MOBILE);
        report.add(EventTracker.Events.DEVICE_FAMILY, Build.MANUFACTURER);
        report.add(EventTracker.Events.DEVICE_NAME, Build.MODEL);
        report.add(EventTracker.Events.DEVICE_OS, "Android " + Build.VERSION.RELEASE);

        // Tablet is chosen only when the service is connected and reports a tablet; before the
        // service connects, every report says handheld.
        if(eventTrackerService != null && eventTrackerService.isTablet() == true)
        {
            report.add(EventTracker.Events.DEVICE_TYPE, DEVICE_TYPE_TABLET);
        }
        else
        {
            report.add(EventTracker.Events.DEVICE_TYPE, DEVICE_TYPE_PHONE);
        }

        report.add(EventTracker.Events.APP_NAME, appName);
        report.add(EventTracker.Events.APP_VERSION, appVersion);

        // Optional ids go into the custom map only when set, so unset ids are absent from the
        // posted JSON rather than null.
        if (appStorePackageName != null)
        {
            report.addCustom(EventTracker.Events.APP_STORE_PACKAGE_NAME, appStorePackageName);
        }

        if (adobeMarketingCloudId != null)
        {
            report.addCustom(EventTracker.Events.ADOBE_MARKETING_CLOUD_ID, adobeMarketingCloudId);
        }

        if (theKeyGuid != null)
        {
            report.addCustom(EventTracker.Events.THE_KEY_GUID, theKeyGuid);
        }

        if (theKeySsoGuid != null)
        {
            report.addCustom(EventTracker.Events.THE_KEY_SSO_GUID, theKeySsoGuid);
        }

        if (theKeyGrPersonId != null)
        {
            report.addCustom(EventTracker.Events.THE_KEY_GR_PERSON_ID, theKeyGrPersonId);
        }

        if (userId != null)
        {
            report.addCustom(EventTracker.Events.USER_ID, userId);
        }

        tagLocation(report);
    }

    /**
     * Timing relies on the report's started time and accumulator: start and resume stamp the
     * current elapsed time, while pause and stop add the segment since then.
     */
    public void playStarted(PlayEventReport report)
    {
        startElapsedTimer(report);
    }

    public void playPaused(PlayEventReport report)
    {
        stopElapsedTimer(report);
    }

    public void playResumed(PlayEventReport report)
    {
        startElapsedTimer(report);
    }

    /**
     *
     * @param report - Pre-created PlayEventReport.
     * @param durationInMilliseconds - Actual length of video in milliseconds.
     **/
    public void playStopped(PlayEventReport report, double durationInMilliseconds)
    {
        // A null report is ignored, so nothing is posted.
        if(report != null)
        {
            stopElapsedTimer(report);

            final double playTimeInMilliseconds = report.getPlayTimeAccumulatorInMilliseconds();

            // Example: started at 10,000 ms, paused at 25,000, resumed at 30,000 and stopped at
            // 40,000 of elapsed time gives 25,000 ms, so 25.0 seconds of view time.
            final double playTimeInSeconds = playTimeInMilliseconds / 1000.0;
            final double durationInSeconds = durationInMilliseconds / 1000.0;

            report.add(EventTracker.PlayEvents.MEDIA_VIEW_TIME_IN_SECONDS, playTimeInSeconds);

            // With a 30,000 ms duration that is 25 / 30 = 0.83, above 0.75, so the flag is true. A
            // zero duration divides to Infinity when some play time was recorded, giving true, and
            // to NaN when none was, giving false.
            if((playTimeInSeconds / durationInSeconds) > 0.75)
            {
                report.add(EventTracker.PlayEvents.MEDIA_ENGAGEMENT_OVER_75_PERCENT, true);
            }
            else
            {
                report.add(EventTracker.PlayEvents.MEDIA_ENGAGEMENT_OVER_75_PERCENT, false);
            }

            postReport(report);
        }
    }

    /**
     * A subtitleLanguageId of -1 means none and adds no field; any other value is stored as a long
     * before the normal stop handling posts the report.
     */
    public void playStopped(PlayEventReport report, double durationInMilliseconds, int subtitleLanguageId)
    {
        if(report != null)
        {
            if(subtitleLanguageId != -1)
            {
                report.add(PlayEvents.SUBTITLE_LANGUAGE_ID, subtitleLanguageId);
            }
            playStopped(report, durationInMilliseconds);
        }
    }

    private void startElapsedTimer(PlayEventReport report)
    {
        if(report != null)
        {
            // elapsedRealtime counts from boot and is not changed by wall-clock adjustments, so
            // segments stay correct if the clock is set.
            long now = SystemClock.elapsedRealtime();
            report.setPlayStartedTimeInMilliseconds(now);
        }
    }

    private void stopElapsedTimer(PlayEventReport report)
    {
        if(report != null)
        {
            long now = SystemClock.elapsedRealtime();
            // A started time of zero marks the timer as stopped, so pausing twice or stopping
            // after a pause adds no extra segment.
            if(report.getPlayStartedTimeInMilliseconds() != 0)
            {
                long mostRecentTimeSegment = now - report.getPlayStartedTimeInMilliseconds();
                report.setPlayTimeAccumulatorInMilliseconds(report.getPlayTimeAccumulatorInMilliseconds() + mostRecentTimeSegment);
                // Resetting to zero closes the segment; only the next start or resume opens a new
                // one.
                report.setPlayStartedTimeInMilliseconds(0);
            }
        }
    }

    /**
     * Hands the report to the bound service; when the service is not bound, the report is logged
     * as unpublishable and discarded, with no local queue here.
     */
    public void postReport(EventReport report)
    {
        if(report != null)
        {
            if (boundToService == true)
            {
                eventTrackerService.put(report);
            } else
            {
                logger.error("Service not bound! Unable to publish event report.");
            }
        }
    }

    @Override
    protected void finalize() throws Throwable
    {

    }
}
