package org.elretia.koloworld;

import android.content.Context;

import org.dratevan.eventtracker.EventTrackerService;
import org.elretia.kololibrary.AudioBibleService;
import org.elretia.kololibrary.gcm.GcmService;

/**
 * The app as Robolectric hosts it (robolectric.properties names it): before the app's own start,
 * the host starts the stand-in server and serves the app's services to bindService, as Android
 * would.
 */
public class TestKoloWorldApplication extends KoloWorldApplication {

    /** The new process begins before Android installs the app's providers, which read the static state it drops. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Host.newProcess();
    }

    @Override
    public void onCreate() {
        Host.startServer();
        Host.giveFreeSpace();
        Host.serve(this, EventTrackerService.class);
        super.onCreate();
        Host.serve(this, GcmService.class);
        Host.serve(this, AudioBibleService.class);
    }
}
