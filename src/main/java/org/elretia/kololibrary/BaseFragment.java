/*
 * Base class for screens hosted in a BaseActivity. Title, icon, progress spinner and GCM service
 * requests are forwarded to the host activity. They do nothing, or return false or null, when the
 * fragment is not attached to a BaseActivity. When the activity is created, the title bar and icon
 * are cleared. On each resume, one screen view is sent under the name from getTrackerScreenTitle.
 * Subclasses must handle network reconnection.
 */
package org.elretia.kololibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.elretia.kololibrary.gcm.GcmService;

/**
 * Base fragment that has an auto logging handler to help
 * identify which class a log message comes from.
 *
 */
public abstract class BaseFragment extends Fragment implements TrackableScreen {

    /**
     * Each fragment's own simple class name.
     */
    protected String LOG_TAG = getClass().getSimpleName();

    /**
     * Default behavior is to hide the title bar text for a fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title bar is hidden, the title text is emptied and the icon is hidden. A subclass
        // that wants a title sets it after calling super. An empty title does not make
        // BaseActivity show the title bar again.
        titleVisible(false);
        setLegacyFragmentTitle("");
        // In BaseActivity.setActionBarIcon, a negative resource hides the icon view.
        setActionBarIcon(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        LOG_TAG = this.getClass().getSimpleName();

        // One screen view is sent on every resume, so returning to this fragment from the back
        // stack counts again.
        getTracker().setScreenName(getTrackerScreenTitle());
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    protected abstract void onNetworkReconnected();

    protected void showProgressSpinner(boolean show) {
        FragmentActivity activity = this.getActivity();
        // An instanceof check is false for null, so before attach or after detach the call is
        // dropped.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showProgressSpinner(show);
        }
    }

    protected void showProgressSpinnerAsync(boolean show) {
        FragmentActivity activity = this.getActivity();
        // The activity posts this through its Handler, so the method can be called from a
        // background thread.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showProgressSpinnerAsync(show);
        }
    }

    protected void titleVisible(boolean visible) {
        FragmentActivity activity = this.getActivity();

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).titleVisible(visible);
        }
    }

    /**
     * Sets the title visible in the ActionBar for the activity.
     *
     * @param titleId
     */
    public void setLegacyFragmentTitle(int titleId) {
        FragmentActivity activity = this.getActivity();

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setTitle(titleId);
        }
    }

    /**
     * Sets the title visible in the ActionBar for the activity.
     * @param message
     */
    public void setLegacyFragmentTitle(CharSequence message) {
        FragmentActivity activity = this.getActivity();

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setTitle(message);
        }
    }

    /**
     * In BaseActivity, a positive resource shows the title bar and the icon, and a negative one
     * hides the icon.
     */
    public void setActionBarIcon(int resource) {
        FragmentActivity activity = this.getActivity();

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setActionBarIcon(resource);
        }
    }

    protected Tracker getTracker() {
        return TrackingUtils.getTracker(getContext());
    }

    protected final boolean isGcmServiceBound() {
        FragmentActivity activity = getActivity();
        boolean isBound = false;

        // The flag is true only between the activity's onServiceConnected and either a disconnect
        // or onStop.
        if (activity instanceof BaseActivity) {
            isBound = ((BaseActivity) activity).isGcmServiceBound();
        }

        return isBound;
    }

    protected final GcmService getGcmService() {
        GcmService gcmService = null;
        FragmentActivity activity = getActivity();

        if (activity instanceof BaseActivity) {
            // This is null before the first connection and whenever the fragment is not attached
            // to a BaseActivity.
            gcmService = ((BaseActivity) activity).getGcmService();
        }

        return gcmService;
    }
}
