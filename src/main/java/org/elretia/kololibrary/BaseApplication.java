/*
 * Sets up process-wide services once when the application starts. The steps are crash reporting
 * tagged with the device's ANDROID_ID, language preferences and the text translator, JodaTime, the
 * slf4j Android logger, the event tracker, a default cookie handler, the TheKey client and, on
 * Android 8.0 and later, notification channels. MultiDex is installed in attachBaseContext, which
 * runs before onCreate. The analytics tracker is built lazily on first request. System
 * configuration changes are forwarded to LanguagePreferences.
 */
package org.elretia.kololibrary;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.gartatix.common.language.LanguagePreferences;

import de.psdev.slf4j.android.logger.AndroidLoggerAdapter;
import de.psdev.slf4j.android.logger.LogLevel;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookieManager;

import me.thekey.android.lib.TheKeyImpl;

import net.danlew.android.joda.JodaTimeAndroid;

import org.dratevan.eventtracker.EventTracker;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is started before the rest of the setup, so failures in the later steps
        // of this method happen with it already running.
        Fabric.with(this, new Crashlytics());
        Crashlytics.setUserIdentifier(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID));

        LanguagePreferences.getInstance(this);
        TextTranslator.init(this);

        // Initialize JodaTime
        JodaTimeAndroid.init(this);

        // Once this level is set, the logger adapter drops anything less severe than INFO.
        LogLevel logLevel = LogLevel.INFO;

        // Set this to the minimum level to be logged
        if (logLevel != null) {
            AndroidLoggerAdapter.setLogLevel(logLevel);
        }

        AndroidLoggerAdapter.setLogTag(ApplicationResources.getInstance().getLogTag());

        // Dratevan event tracker library
        EventTracker.getInstance().initialize(this, ApplicationResources.getInstance().getDratevanKey(),
                getPackageName(), AppVersionTextView.getVersionName(this));

        // Set the default cookie handler
        CookieManager cookieManager = new CookieManager();
        // A java.net CookieManager installed as the default handler lets HttpURLConnection store
        // cookies from responses and send them again on later requests in this process.
        CookieHandler.setDefault(cookieManager);

        long theKeyId = ApplicationResources.getInstance().getTheKeyId();
        // The client id comes from ApplicationResources and the account type from a string
        // resource.
        TheKeyImpl.configure(TheKeyImpl.Configuration.base()
                .clientId(theKeyId)
                .accountType(getString(R.string.gcm_account_type)));

        initNotificationChannels();
    }

    protected void initNotificationChannels() {
        // Notification channels only exist from API 26, so on older devices this returns without
        // doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        // A notification lands in one of these channels only when it is posted with the exact id
        // "Bible" or "Download". On a later launch, creating a channel that already exists does
        // not change the importance it already has.
        NotificationChannel bibleChannel =
                new NotificationChannel("Bible", "Audio Bible", NotificationManager.IMPORTANCE_LOW);
        NotificationChannel downloadChannel =
                new NotificationChannel("Download", "Downloads", NotificationManager.IMPORTANCE_LOW);

        notificationManager.createNotificationChannel(bibleChannel);
        notificationManager.createNotificationChannel(downloadChannel);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here because attachBaseContext runs before onCreate, so classes in
        // secondary dex files can load before any setup code uses them.
        MultiDex.install(this);
    }

    /**
     * This field stays null until the first call to getTracker.
     */
    private Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getTracker() {
        // The method is synchronized, so concurrent first calls still build only one tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            mTracker = analytics.newTracker(R.xml.global_tracker);
        }

        return mTracker;
    }

    /**
     * Detect when the system language is changed so it can notify the app for updates.
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguagePreferences.getInstance(this).configurationChanged(newConfig);
    }

}
