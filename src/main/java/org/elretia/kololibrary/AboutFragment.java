/*
 * Builds the About screen from the about layout and fills its name and description text views from
 * the ApplicationResources singleton. It has nothing to reload when the network returns, and it
 * reports a fixed title to the tracker.
 */
package org.elretia.kololibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The About screen: the app's name, its description and its version (an AppVersionTextView in
 * the layout).
 */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        View v = inflater.inflate(R.layout.about, container, false);
        ApplicationResources resources = ApplicationResources.getInstance();
        ((TextView) v.findViewById(R.id.app_name)).setText(resources.getAppNameId());
        ((TextView) v.findViewById(R.id.about_text)).setText(resources.getAppNameAboutId());
        return v;
    }

    /**
     * Left empty: the screen shows only local resources, so a reconnect needs no reload.
     */
    @Override
    protected void onNetworkReconnected() {
    }

    @Override
    public String getTrackerScreenTitle() {
        return "About";
    }
}
