/*
 * Base activity that reports a screen view to the analytics tracker on every resume, using the
 * title its subclass returns from getTrackerScreenTitle; a null title skips the report. The
 * activity serves as its own context for TrackableScreen, so its screens can pass themselves to
 * TrackingUtils.
 */
package org.elretia.kololibrary;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class TrackedAppCompatActivity extends AppCompatActivity implements TrackableScreen {

    @Override
    protected void onResume() {
        super.onResume();
        //GA Reporting
        String gaScreenTitle = getTrackerScreenTitle();
        if (gaScreenTitle != null) {
            getTracker().setScreenName(gaScreenTitle);
            getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    protected Tracker getTracker() {
        // The tracker belongs to the application, so all screens report through the same one.
        return TrackingUtils.getTracker(this);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
