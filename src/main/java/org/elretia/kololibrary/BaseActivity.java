package org.elretia.kololibrary;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartatix.common.language.LanguagePreferences;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.gcm.GcmService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base activity that has an auto logging handler to help
 * identify which class a log message comes from.
 *
 */
public abstract class BaseActivity extends TrackedAppCompatActivity implements KoloConfiguration.OnKoloConfigurationChangedListener {

    Logger logger                       = LoggerFactory.getLogger(BaseActivity.class);

    protected static final String VISIBLE               = "visible";
    protected static String LOG_TAG;
    protected static final int SET_PROGRESS_VISIBLE = 853;

    protected String m_api_session_id = null;
    private GcmService gcmService;
    private boolean gcmServiceBound;
    private boolean gcmServiceBindHeld;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate().
        requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        LanguagePreferences.getInstance(this);

        // Show only the icon in the action bar
        super.setTitle("");
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(this, GcmService.class);
        // Starting the service as well as binding keeps it running after onStop unbinds.
        startService(intent);

        gcmServiceBindHeld = bindService(intent, gcmServiceConnection, Context.BIND_AUTO_CREATE);
        if (!gcmServiceBindHeld) {
            logger.error("Unable to bind to gcmService");
        }
    }

    @Override
    public void onStop() {
        if (gcmServiceBindHeld) {
            // onServiceDisconnected is not called for unbindService, so the flags are cleared here.
            // A successful bind is held until unbound, whether or not the service is connected
            // now, and unbinding a connection that is not bound throws.
            unbindService(gcmServiceConnection);
            gcmServiceBindHeld = false;
            gcmServiceBound = false;
        }

        super.onStop();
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

    protected void refreshActionBar() {
        // Invalidating reruns onPrepareOptionsMenu, which recomputes the offline item's
        // visibility.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the menu from XML
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show offline mode button if previous network check was false
        if (menu != null) {
            // Assumes the offline item is the first entry in R.menu.main. An empty menu makes
            // getItem(0) throw.
            MenuItem offlineItem = menu.getItem(0);

            if (offlineItem != null) {
                offlineItem.setVisible(GlobalResources.offlineMode());
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Respond to a click on the "Up" arrow button in the action bar
        if (itemId == android.R.id.home) {
            popFragment();
            return true;
        }
        else if (itemId == R.id.menu_offline_mode) {
            boolean networkFound = GlobalResources.checkForNetworkConnectivity(this);
            refreshActionBar(); // This makes the offline mode icon visible/invisible

            // If network connection was found, handle reconnection events in this method
            if (networkFound)
                onNetworkReconnected();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // LOG_TAG is static and shared by all activities, so it holds the name of the most
        // recently resumed one.
        LOG_TAG = getLocalClassName();
    }

    private void hockeyAppCheckForCrashes() {
        CrashManager.register(this, ApplicationResources.getInstance().getHockeyAppId());
    }

    private void hockeyAppUnregisterManagers() {
        UpdateManager.unregister();
    }

    @SuppressWarnings("unused")
	private void checkForUpdates() {
        UpdateManager.register(this, ApplicationResources.getInstance().getHockeyAppId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void titleVisible(boolean visible) {
        View titleBar = findViewById(R.id.title_bar);

        if (titleBar != null) {
            titleBar.setVisibility((visible ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Sets the title text and makes the title bar visible.
     */
    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title never hides the bar; it only leaves visibility as it was.
        if (title != null && !title.equals("")) {
            titleVisible(true);
        }

        TextView textView = (TextView) findViewById(R.id.title);
        if (textView != null) {
            textView.setText(title);
        }
    }

    protected void setAppBarTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected void showProgressSpinner(boolean show) {
        // Show the indeterminate progress circle on the Action Bar
        setSupportProgressBarIndeterminateVisibility(show);
    }

    /* This method calls showProgressSpinner through mHandler,
       so it can be used from another thread.
    */
    protected void showProgressSpinnerAsync(boolean show) {
        Message message = Message.obtain();
        message.what = SET_PROGRESS_VISIBLE;
        Bundle bundle = new Bundle();
        bundle.putBoolean(VISIBLE, show);
        message.setData(bundle);

        mHandler.sendMessage(message);
    }

    /**
     * Created without a Looper argument, so it runs on the thread that constructed the activity
     * (the main thread). That is what makes showProgressSpinnerAsync usable from other threads.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            switch (message.what) {
                case SET_PROGRESS_VISIBLE:
                    // A missing flag hides the spinner.
                    boolean visible = data.getBoolean(VISIBLE, false);
                    showProgressSpinner(visible);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets the icon for the ActionBar.
     *
     * If resource is positive, then title is made visible.
     * If resource is negative, then the icon is hidden.
     *
     */
    public void setActionBarIcon(Integer resource) {
        // resource must not be null, because unboxing it throws. A value of 0 leaves title
        // visibility unchanged and keeps the icon shown.
        if(resource > 0) {
            titleVisible(true);
        }

        ImageView iconImageView = (ImageView) findViewById(R.id.icon);
        if(iconImageView != null) {
            if (resource < 0) {
                iconImageView.setVisibility(View.GONE);
            } else {
                iconImageView.setVisibility(View.VISIBLE);
                iconImageView.setImageResource(resource);
            }
        }
    }

    /**
     * The string resource ids live in the arguments bundle so they survive fragment recreation.
     */
    public static class MyAlertDialogFragment extends DialogFragment {
        public static MyAlertDialogFragment newInstance(int title, int desc) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("desc", desc);

            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            int desc = getArguments().getInt("desc");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(desc)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }
    }

    protected void showUpButton(boolean shouldShow) {
        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(shouldShow);
            actionBar.setHomeButtonEnabled(shouldShow);
            // The bar is shown even when the Up button is being disabled.
            actionBar.show();
        }
    }

    /**
     * Pushes the given fragment to the Activity's fragment stack (fragment_container FrameLayout).
     * @param fragment
     */
    public void pushFragment(BaseFragment fragment) {
        pushFragment(fragment, false, false);
    }

    /**
     * Pushes the given fragment to the Activity's fragment stack (fragment_container FrameLayout).
     * @param fragment
     */
    public void pushFragment(BaseFragment fragment, boolean clearStack, boolean immediately) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Immediately update the FragmentManager's stack
            fragmentManager.executePendingTransactions();

            // Create a new Fragment transaction
            FragmentTransaction fragmentTran = fragmentManager.beginTransaction();

            // Drop the top back stack entry when clearing
            if (clearStack) {
                // This pop is asynchronous. It is queued ahead of fragmentTran, which is committed
                // below.
                fragmentManager.popBackStack();
            }

            // The first fragment is added without a back stack entry, so Back never pops to an
            // empty container.
            if (getCurrentFragment() == null) {
                fragmentTran.add(R.id.fragment_container, fragment);
            }
            else {

                if (immediately) {
                    // With a null name and POP_BACK_STACK_INCLUSIVE, the whole back stack is
                    // popped synchronously before the replace. The new fragment then gets no back
                    // stack entry.
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                else {
                    // Only add to back stack if we are not clearing
                    if (!clearStack) {
                        fragmentTran.addToBackStack(null);
                    }
                }

                fragmentTran.replace(R.id.fragment_container, fragment);
            }

            // Commit the Fragment transaction so that it can be shown
            fragmentTran.commit();
        }
        catch (IllegalStateException ise) {
            // A commit after onSaveInstanceState throws IllegalStateException. The push is then
            // dropped and only logged.
            Log.i(BaseActivity.LOG_TAG, "pushFragment() was called after onSaveInstanceState().");
        }
    }

    /**
     * Looks at the backstack and sets the currently visible fragment to
     * the one previous in the backstack. Removes the current fragment from
     * the screen.
     */
    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Returns the currently visible fragment
     * @return
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @SuppressWarnings("deprecation")
	protected int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    protected long getTimestampSeconds() {
        // Rounds to the nearest second, so 1500 ms gives 2.
        return Math.round((double) System.currentTimeMillis() / 1000);
    }

    protected final boolean isGcmServiceBound() {
        return gcmServiceBound;
    }

    protected final GcmService getGcmService() {
        return gcmService;
    }

    /**
     * Handles network reconnection events.
     */
    protected abstract void onNetworkReconnected();

    protected void onGcmServiceBound() {}

    protected void onGcmServiceUnbound() {}

    private final ServiceConnection gcmServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            GcmService.LocalBinder gcmBinder = (GcmService.LocalBinder) serviceBinder;
            // The cast assumes the service runs in this process and returns
            // GcmService.LocalBinder.
            gcmService = gcmBinder.getService();
            gcmServiceBound = true;

            BaseActivity.this.onGcmServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            gcmServiceBound = false;
            BaseActivity.this.onGcmServiceUnbound();
        }
    };
}
