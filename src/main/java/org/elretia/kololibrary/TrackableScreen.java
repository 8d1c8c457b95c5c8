/*
 * Gives tracking code a screen's context and its analytics screen title.
 */
package org.elretia.kololibrary;

import android.content.Context;

public interface TrackableScreen {
    public Context getContext();
    public String getTrackerScreenTitle();
}
