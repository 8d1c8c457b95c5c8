/*
 * Runs the app's main screen: a navigation drawer whose item ids navigate turns into fragments
 * pushed onto the content area, each carrying a NavInfo in its arguments that supplies the toolbar
 * title. A back stack listener re-reads that NavInfo and animates the toolbar icon between
 * hamburger and up arrow as the stack grows or empties. The curFrag field holds the last drawer
 * selection other than login and logout, and it is re-applied after login changes, resumes and
 * dialogs so the drawer's checked item stays on the current screen. Login state arrives through
 * GcmService callbacks, registered on resume or bind and removed on pause or unbind, and a VIEW
 * intent with data starts an asynchronous playlist import.
 */
package org.elretia.kololibrary;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import me.thekey.android.lib.support.v4.dialog.LoginDialogFragment;

import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloPlaylist;
import org.elretia.kololibrary.gcm.GcmService;
import org.elretia.kololibrary.gcm.TrackedPlaybacksFragment;

public class KoloMainActivity extends BaseActivity
                              implements NavHost, GcmService.LoginChangeListener {

    /**
     * Implemented by fragments that want first refusal of Back; the activity's onBackPressed asks
     * the current fragment only after an open drawer has been closed, and falls through to the
     * superclass handling when this returns false.
     */
    public interface BackPressHandler {

        /**
         * Called when the user presses the system Back button. This gives the fragment a chance to
         * do its own unwinding of logic before the activity handles the back press.
         *
         * @return {@code true} if this fragment handled the back press, {@code false} otherwise.
         */
        boolean onBackPressed();

    }

    // argument key under which a fragment's NavInfo is stored
    public static final String ARGUMENT_NAV_INFO = "nav_info";

    /**
     * Drawer content; its menu item ids are what navigate switches on, and its checked item is
     * reset to curFrag in several places.
     */
    private NavigationView navigationView;
    /**
     * Created in registerNetworkStatusReceivers and set back to null on unregister, so it is
     * non-null only while registered.
     */
    private NoNetworkReceiver mNoNetworkReceiver = null;

    private InsetDrawerLayout mDrawerLayout;
    private Toolbar mToolbar;

    /**
     * Whether the toolbar icon currently shows the arrow; syncHamburgerState compares it with
     * canNavUp so the animation runs only when the state actually changes.
     */
    private boolean mDisplayingArrow;
    /**
     * Toolbar navigation icon whose progress runs from 0, drawn as the hamburger, to 1, drawn as
     * the arrow.
     */
    private DrawerArrowDrawable mHamburger;

    /**
     * Keeps the receiver from being registered twice across repeated onResume calls, and from
     * being unregistered when it was never registered.
     */
    private boolean mIsNoNetworkReceiverRegistered = false;

    /**
     * Menu id of the last screen chosen through navigate, excluding the login and logout items; it
     * stays 0 until the first navigate call.
     */
    private int curFrag;

    /**
     * When the configuration is invalidated the activity simply finishes instead of rebuilding its
     * screens.
     */
    @Override
    public void onConfigurationInvalidated() {
        finish();
    }

    @Override
    public void onCreate(Bundle saved) {

        // Initialize the progress bar. This call must precede the call to setContentView()
        // since it may declare the progress bar to be displayed.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(saved);

        // Preload our configuration
        KoloConfiguration configuration = KoloConfiguration.getKoloConfiguration(this);
        // The configuration is read before the layout so the splash screen can use it; it may be
        // null, which later hides the configuration bar.
        SplashScreen.show(this, configuration);

        // handles playlist file import
        if (this.getIntent().getAction() != null && this.getIntent().getAction().matches(Intent.ACTION_VIEW)) {
            // Only a VIEW launch that carries a data URI starts an import; the download runs off
            // the UI thread, and its onPostExecute later switches to the playlists screen.
            if(getIntent().getData() != null) {
                // Playlist file is being imported. Ask to download all files in playlist.
                new ImportPlaylist(this).execute(getIntent().getData());
            }
        }

        setContentView(R.layout.main);

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);

        mDrawerLayout = (InsetDrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Drawer taps go to navigationItemSelectedListener, which marks the item, closes the
        // drawer and then calls navigate.
        navigationView.setNavigationItemSelectedListener(navigationItemSelectedListener);

        // Listen for back stack changes so we can update the title
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // new fragment, extract nav info
                        Fragment topFragment = getCurrentFragment();
                        // The top fragment may have no arguments, or arguments without a NavInfo,
                        // for example one pushed by the caller overload from a caller lacking it;
                        // in those cases the title is left unchanged.
                        if (topFragment != null && topFragment.getArguments() != null) {
                            NavHost.NavInfo navInfo =
                                    topFragment.getArguments().getParcelable(ARGUMENT_NAV_INFO);
                            if (navInfo != null && getSupportActionBar() != null) {
                                updateTitle(navInfo);
                            }
                        }

                        // Check if we need to change the hamburger icon to an up arrow
                        syncHamburgerState();
                    }
                });

        /**
         * The below enables the hamburger icon to turn into an up arrow
         */
        mHamburger = new DrawerArrowDrawable(getSupportActionBar().getThemedContext());
        // The arrow drawable replaces the default icon so that animateArrow can drive its
        // progress.
        mToolbar.setNavigationIcon(mHamburger);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With any back stack entry the icon acts as Up and goes through onBackPressed;
                // with an empty stack it toggles the drawer instead.
                if (canNavUp()) {
                    onBackPressed();
                } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        // On layouts that draw behind the status bar the drawer header is grown by the top inset
        // so its content clears the bar.
        if (getResources().getBoolean(R.bool.allow_transparent_status_bar)) {
            mDrawerLayout.setOnInsetTopAppliedListener(
                new InsetDrawerLayout.OnInsetTopAppliedListener() {

                    // Read once when the listener is created; the header's height becomes this
                    // base value plus the drawer's current top inset.
                    int headerHeight =
                            getResources().getDimensionPixelSize(R.dimen.drawer_header_height);

                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onInsetTopApplied(int insetTop) {
                        navigationView.getHeaderView(0).addOnLayoutChangeListener(
                                new View.OnLayoutChangeListener() {
                                    @Override
                                    public void onLayoutChange(View v,
                                               int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                        ViewGroup.LayoutParams paddingLayoutParams = v.getLayoutParams();
                                        // For example, a top inset of 24 px with a 160 px base
                                        // header gives a header 184 px tall; the value is
                                        // recomputed on each layout pass of the header view.
                                        paddingLayoutParams.height = mDrawerLayout.getInsetTop() + headerHeight;
                                        v.setLayoutParams(paddingLayoutParams);
                                    }
                                });
                    }
                }
            );
        }

        // defer to the Browse for now.
        navigationView.getMenu().performIdentifierAction(R.id.nav_browse, 0);
        // The audio Bible's player notification brings the player back.
        if (getIntent().getBooleanExtra("rom_player_notification", false)) {
            // A launch from the audio Bible player notification opens the player over Browse, with
            // the launching intent's extras as its arguments, pushed without clearing the stack
            // and not immediately.
            AudioBibleFragment player = new AudioBibleFragment();
            player.setArguments(getIntent().getExtras());
            pushFragment(new NavInfo(getString(R.string.bible_is_audio)), player, false, false);
        }


        // Load configuration
        TextView configNotice = (TextView)findViewById(R.id.config_notice);
        ImageView configIcon = (ImageView)findViewById(R.id.config_icon);
        View configBar = findViewById(R.id.config_bar);
        // A null configuration hides the whole bar; otherwise the notice names the configuration's
        // Title, and the icon is replaced only when the configuration supplies a bitmap.
        if (configuration != null) {
            configNotice.setText(String.format(getString(R.string.using_configuration), configuration.Title));
            Bitmap configIconImage = configuration.getIcon(this);
            if (configIconImage != null) {
                configIcon.setImageBitmap(configIconImage);
            }
            configBar.setVisibility(View.VISIBLE);
        } else {
            configBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A null NavInfo is ignored, leaving the current app bar title in place.
     */
    private void updateTitle(NavInfo info) {
        if (info != null) {
            setAppBarTitle(info.getTitle());
        }
    }

    /**
     * Navigate to the targetFragment identified by the itemId. If the itemId references a working fragment target,
     * the fragment will be created, a NavInfo object will be created describing the destination, and the
     * pushFragment method will be called with arguments specific to the Fragment type and desired
     * swap type. If the itemId references a state, the appropriate steps to change the state will be executed.
     *
     * @param itemId A resource ID, normally provided by a navigation menu item.
     */
    public void navigate(int itemId) {
        if (itemId != R.id.nav_the_key_login && itemId != R.id.nav_the_key_logout) {
            // this prevents the login and logout operations from changing the selected menu item
            // by retaining a copy of the last selected fragment's menu item id.
            curFrag = itemId;
        }

        // The switch fills these three values; shouldPush false means the item was an action or a
        // separate activity, so nothing is pushed. An id with no case leaves targetFragment null
        // while shouldPush stays true, so it ends in the IllegalStateException below.
        Class<? extends Fragment> targetFragment = null;
        boolean shouldPush = true;
        NavInfo destinationNavInfo = null;

        switch (itemId) {
            case R.id.nav_browse:
                targetFragment = CountrySelectionFragment.class;
                destinationNavInfo = new NavInfo(getString(R.string.menu_browse));
                break;
            case R.id.nav_playlists:
                targetFragment = PlaylistSelectionFragment.class;
                destinationNavInfo = new NavInfo(getString(R.string.menu_playlists));
                break;
            case R.id.nav_library:
                targetFragment = DownloadsFragment.class;
                destinationNavInfo = new NavInfo(getString(R.string.menu_library));
                break;
            case R.id.nav_regions:
                // Regions opens ConfigurationActivity as its own screen rather than a fragment, so
                // nothing is pushed here, though curFrag has already become the regions id.
                Intent intent = new Intent(KoloMainActivity.this, ConfigurationActivity.class);
                startActivity(intent);
                shouldPush = false;
                destinationNavInfo = new NavInfo(getString(R.string.menu_regions));
                break;
            case R.id.nav_about:
                targetFragment = AboutFragment.class;
                destinationNavInfo = new NavInfo(getString(R.string.menu_about));
                break;
            case R.id.nav_the_key_login:
                // Login needs the bound GcmService; when the user is already logged in nothing is
                // shown, and when a dialog tagged loginDialog already exists no second one is
                // created.
                if (isGcmServiceBound()) {
                    GcmService gcmService = getGcmService();
                    FragmentManager fm = getSupportFragmentManager();
                    if (!gcmService.isLoggedIn()) {
                        Fragment f = fm.findFragmentByTag("loginDialog");
                        if (f == null) {
                            LoginDialogFragment loginDialog = LoginDialogFragment.builder()
                                    .build();
                            // Adding the dialog transaction to the back stack lets Back pop it
                            // through the fragment manager, and it also counts as an entry for
                            // canNavUp while it is showing.
                            loginDialog.show(fm.beginTransaction().addToBackStack("loginDialog"), "loginDialog");
                        }

                        // restore curFrag so that the menu doesn't show the login item selected.
                        navigationView.setCheckedItem(curFrag);
                        // The login item is unchecked explicitly after curFrag is re-checked,
                        // because the selection listener marked it checked before navigate ran.
                        navigationView.getMenu().findItem(R.id.nav_the_key_login).setChecked(false);
                    }
                } else {
                    Toast.makeText(this, R.string.toast_thekey_service_unavailable,
                            Toast.LENGTH_SHORT).show();
                }
                shouldPush = false;
                break;

            case R.id.nav_the_key_logout:
                if (isGcmServiceBound()) {
                    GcmService gcmService = getGcmService();
                    // Logging out only shows a toast; no screen is pushed because shouldPush is
                    // cleared after this block.
                    if (gcmService.isLoggedIn()) {
                        gcmService.logout();
                        targetFragment = CountrySelectionFragment.class;
                        Toast.makeText(this, R.string.toast_logged_out, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.toast_thekey_service_unavailable, Toast.LENGTH_SHORT).show();
                }
                shouldPush = false;
                break;
            case R.id.nav_submit_activity:
                // Recent activity is pushed only while the service is bound; otherwise a toast is
                // shown instead and shouldPush is cleared.
                if (isGcmServiceBound()) {
                    targetFragment = TrackedPlaybacksFragment.class;
                } else {
                    Toast.makeText(this, R.string.toast_thekey_service_unavailable, Toast.LENGTH_SHORT).show();
                    shouldPush = false;
                }
                destinationNavInfo = new NavInfo(getString(R.string.recent_activity));
                break;
        }

        // These checks throw when shouldPush is still true but the switch left the target or the
        // title unset; the fragment is instantiated by class name between the two checks.
        if (shouldPush) {
            if (targetFragment == null) {
                throw new IllegalStateException("No fragment specified to navigate to");
            }
            // Fragment.instantiate builds the fragment from its class name; the cast requires
            // every target class to extend BaseFragment.
            BaseFragment content = (BaseFragment) Fragment
                    .instantiate(this, targetFragment.getName());
            if (destinationNavInfo == null) {
                throw new IllegalStateException("No nav info provided with navigation");
            }
            // Drawer navigation pops the whole back stack at once, so the new screen is the root.
            pushFragment(destinationNavInfo, content, false, true);
            // The title is set straight away from the NavInfo rather than waiting for the back
            // stack listener to pick it up.
            updateTitle(destinationNavInfo);
        }

        // Runs for every id, so after login, logout or a regions launch the drawer highlights the
        // last screen item again.
        navigationView.setCheckedItem(curFrag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing 0 for both animations suppresses the window transition when this activity
        // resumes.
        overridePendingTransition(0, 0);
        registerNetworkStatusReceivers();
        // Registers only when the service is already bound; if binding completes later,
        // onGcmServiceBound registers instead.
        if (isGcmServiceBound()) {
            registerGcmServiceListener();
        }
        // Re-checks curFrag so the drawer highlights the current screen on every resume.
        navigationView.setCheckedItem(curFrag);
    }

    @Override
    public void onPause() {
        // Unregistering mirrors onResume and happens before super.onPause, so neither the
        // no-network broadcast nor login callbacks reach the activity while it is paused.
        unregisterNetworkStatusReceivers();
        if (isGcmServiceBound()) {
            unregisterGcmServiceListener();
        }
        super.onPause();
    }

    private void registerNetworkStatusReceivers() {
        if (!mIsNoNetworkReceiverRegistered) {
            // A fresh receiver is made for each registration and dropped on unregister; it is
            // registered with LocalBroadcastManager, so only broadcasts sent within the app's own
            // process reach it.
            mNoNetworkReceiver = new NoNetworkReceiver();
            IntentFilter noNetworkFilter = new IntentFilter("org.elretia.kololibrary.NO_NETWORK");
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mNoNetworkReceiver, noNetworkFilter);

            mIsNoNetworkReceiverRegistered = true;
        }
    }

    private void unregisterNetworkStatusReceivers() {
        if (mIsNoNetworkReceiverRegistered) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(mNoNetworkReceiver);
            mNoNetworkReceiver = null;

            mIsNoNetworkReceiverRegistered = false;
        }
    }

    /**
     * Returning true tells the NavigationView to show the tapped item as selected.
     */
    NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener =
            new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(final MenuItem item) {
            item.setChecked(true);
            mDrawerLayout.closeDrawers();
            navigate(item.getItemId());
            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handles the home item by opening the drawer, without the up-navigation check that
            // the toolbar's click listener makes.
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onNetworkReconnected() {
        // Only a BaseFragment at the top is told about the reconnection; other fragment types are
        // ignored.
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onNetworkReconnected();
        }
    }

    /**
     * The login listener is attached when binding completes and removed when the binding is lost,
     * matching the onResume and onPause pairing.
     */
    @Override
    protected void onGcmServiceBound() {
        super.onGcmServiceBound();
        registerGcmServiceListener();
    }

    private void registerGcmServiceListener() {
        GcmService gcmService = getGcmService();
        gcmService.addLoginChangeListener(this);
    }

    @Override
    protected void onGcmServiceUnbound() {
        super.onGcmServiceUnbound();
        unregisterGcmServiceListener();
    }

    private void unregisterGcmServiceListener() {
        GcmService gcmService = getGcmService();
        gcmService.removeLoginChangeListener(this);
    }

    @Override
    public void onLoginChanged(final String guid) {
        // Must update on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (navigationView != null) {
                    // A non-null guid means logged in: login is hidden, logout and recent activity
                    // are shown. A null guid reverses that, and if recent activity was the current
                    // screen, navigate first switches to Browse, which also moves curFrag to
                    // Browse before it is re-checked.
                    if (guid != null) {
                        navigationView.getMenu().findItem(R.id.nav_the_key_login).setVisible(false);
                        navigationView.getMenu().findItem(R.id.nav_the_key_logout).setVisible(true);
                        navigationView.getMenu().findItem(R.id.nav_submit_activity).setVisible(true);
                        navigationView.setCheckedItem(curFrag);
                    } else {
                        if (curFrag == R.id.nav_submit_activity) {
                            navigate(R.id.nav_browse); // navigate to a safe menu item.
                        }

                        navigationView.getMenu().findItem(R.id.nav_the_key_login).setVisible(true);
                        navigationView.getMenu().findItem(R.id.nav_the_key_logout).setVisible(false);
                        navigationView.getMenu().findItem(R.id.nav_submit_activity).setVisible(false);

                        // after the above visibility changes, re-check the last visited
                        // fragment's menu item.
                        navigationView.setCheckedItem(curFrag);
                    }
                }
            }
        });
    }

    /**
     * Logs the failure and shows an error dialog; the Thread subclass serves only as the Runnable
     * handed to runOnUiThread, so its run executes on the UI thread and no new thread is started.
     */
    @Override
    public final void onAuthenticationFailure() {
        Log.e(LOG_TAG, "Authentication failure");

        runOnUiThread(new Thread() {
            @Override
            public void run() {
                MyAlertDialogFragment.newInstance(
                    R.string.dialog_auth_error_title, R.string.dialog_auth_error_desc)
                        .show(getSupportFragmentManager(), "dialog");
            }
        });
    }

    /**
     * Same pattern with the account setup strings; both dialogs use the tag "dialog".
     */
    @Override
    public final void onAccountNotSetUp() {
        Log.e(LOG_TAG, "Account not set up");

        runOnUiThread(new Thread() {
            @Override
            public void run() {
                MyAlertDialogFragment.newInstance(
                    R.string.dialog_account_setup_error_title,
                    R.string.dialog_account_setup_error_desc)
                        .show(getSupportFragmentManager(), "dialog");
            }
        });
    }

    /**
     * Any back stack entry, including a dialog added with addToBackStack, counts as a level to go
     * up.
     */
    private boolean canNavUp() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Turns the hamburger into an arrow or back again, depending on whether or not we can navigate up.
     */
    private void syncHamburgerState() {
        // Example: the stack grows from 0 to 1 while the hamburger shows, so mDisplayingArrow is
        // false and canNavUp is true, and the icon animates to the arrow; a further push from 1 to
        // 2 matches the stored state and starts no animation.
        boolean canNavUp = canNavUp();
        if ((mDisplayingArrow && !canNavUp) || (!mDisplayingArrow && canNavUp)) {
            animateArrow(canNavUp);
        }
        mDisplayingArrow = canNavUp;
    }

    /**
     * @param makeArrow Animate the hamburger to an arrow if this is true. Animate the arrow to a hamburger otherwise.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateArrow(boolean makeArrow) {
        // The start value is the opposite end from the target, so each animation sweeps the full 0
        // to 1 range in one direction.
        float endProgress = makeArrow ? 1f : 0f;
        float startProgress = makeArrow ? 0f : 1f;
        // Old SDK versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // ValueAnimator does not exist below Honeycomb, so the icon jumps straight to its end
            // state there.
            mHamburger.setProgress(endProgress);

        // Newer SDKs
        } else {
            ValueAnimator anim = ValueAnimator.ofFloat(startProgress, endProgress)
                    .setDuration(getResources().getInteger(
                        android.R.integer.config_longAnimTime));

            // Each animation frame writes the animated value into the drawable's progress, over
            // the platform's long animation duration.
            anim.setInterpolator(new FastOutSlowInInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    mHamburger.setProgress((float) valueAnimator.getAnimatedValue());
                }
            });

            anim.start();
        }
    }

    @Override
    public void pushFragment(NavInfo navInfo, BaseFragment fragment, boolean clearStack, boolean immediately) {
        // A fragment without arguments gets a new bundle to hold the NavInfo; existing arguments
        // are kept, and only the nav_info key is set or replaced.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }

        args.putParcelable(ARGUMENT_NAV_INFO, navInfo);
        // Hands the fragment, now carrying its NavInfo, to the inherited three-argument
        // pushFragment.
        pushFragment(fragment, clearStack, immediately);
    }

    @Override
    public void pushFragment(BaseFragment caller, BaseFragment fragment, boolean clearStack) {
        // The caller's NavInfo carries over, so the pushed fragment keeps the same title. These
        // pushes never pop the whole back stack at once.
        Bundle callerBundle = caller.getArguments();
        // When the caller has no arguments or no NavInfo, the fragment is pushed without one being
        // added, and the back stack listener then leaves the title unchanged.
        if (callerBundle != null) {
            NavInfo navInfo = callerBundle.getParcelable(ARGUMENT_NAV_INFO);
            if (navInfo != null) {
                pushFragment(navInfo, fragment, clearStack, false);
            } else {
                this.pushFragment(fragment, clearStack, false);
            }
        } else {
            this.pushFragment(fragment, clearStack, false);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes priority: Back only closes it and goes no further.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // Check to see if the currently selected fragment handles nested back behavior
        Fragment currentFragment = getCurrentFragment();
        // A handler that returns true consumes the press; otherwise the superclass handling runs.
        if (currentFragment != null && currentFragment instanceof BackPressHandler) {
            if (((BackPressHandler) currentFragment).onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Handles the app's NO_NETWORK local broadcast by refreshing the action bar; it is registered
     * only between onResume and onPause.
     */
    private class NoNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("org.elretia.kololibrary.NO_NETWORK")) {
                refreshActionBar();
            }
        }
    }

    /**
     * Downloads the file behind a VIEW URI on a background thread, then back on the UI thread
     * parses it as a playlist, saves it and offers to download its media.
     */
    private class ImportPlaylist extends AsyncTask<Uri, Void, String> {

        /**
         * Context passed to the download, the playlist parser and the dialogs; set once by the
         * constructor.
         */
        Activity activity = null;

        ImportPlaylist(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Uri... params) {
            // Starts empty so that any exception during the download returns "" and sends
            // onPostExecute into its failure branch; only the first URI is read.
            String json = "";
            try {
                Uri uri = params[0];
                // The string returned here is what KoloPlaylist later receives as json.
                json = GlobalResources.downloadFile(this.activity, uri);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(final String json) {
            super.onPostExecute(json);
            try {
                // parse and save the imported playlist
                if (json != null && json.length() > 0) {
                    // The playlist is built from the activity and the raw JSON with true as the
                    // third argument, and it is saved before any navigation happens.
                    final KoloPlaylist importedPlaylist = new KoloPlaylist(activity, json, true);
                    importedPlaylist.save();


                    // Switches to the playlists screen through navigate, which also moves curFrag
                    // to the playlists item.
                    navigate(R.id.nav_playlists);
                    // Browse goes at once, so its country load can't then push a language screen over these.
                    getSupportFragmentManager().executePendingTransactions();
                    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                    if (navigationView != null)
                        navigationView.setCheckedItem(R.id.nav_playlists);

                    // The splash shown in onCreate is hidden only on this success path.
                    SplashScreen.hide(activity);

                    // show confirmation dialog
                    String playlistName = importedPlaylist.getName();
                    // A null name becomes an empty string, so the message never contains the text
                    // null.
                    if (playlistName == null) playlistName = "";
                    // Choosing yes starts a DownloadPlaylist for the imported playlist; choosing
                    // no only dismisses the dialog.
                    AlertDialogStatic.showTwoButtonAlertDialogWithCallback(
                            activity,
                            "",
                            getString(R.string.imported_playlist) + " " + playlistName + ". \n\nDownload all media in playlist?",
                            getString(android.R.string.yes),
                            getString(android.R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new DownloadPlaylist(
                                            KoloMainActivity.this,
                                            importedPlaylist
                                    ).invoke();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });

                } else {
                    // An empty result, which includes any download failure, closes the whole
                    // activity after the toast.
                    Toast.makeText(activity, "Couldn't read the configuration file.", Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (Exception exception) {
                // A failure while parsing, saving, navigating or building the dialog shows the
                // same toast but leaves the activity open.
                Toast.makeText(activity, "Couldn't read the configuration file.", Toast.LENGTH_LONG).show();
                exception.printStackTrace();
            }
        }
    }

    @Override
    public String getTrackerScreenTitle() {
        // This screen reports no tracker title.
        return null;
    }
}
