/*
 * Covers the drawer's sign-in state. Signing in reveals the recent-activity and sign-out items,
 * and a sync fills the ministries table. Signing out hides those items again and empties the
 * table. The public drawer and signIn helpers act through the NavigationView menu and the login
 * DialogFragment as taps would. The last test makes GcmService refuse to bind and checks that
 * navigation stays put and shows a toast.
 */
package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.widget.EditText;

import org.elretia.kololibrary.gcm.GcmService;
import org.elretia.kololibrary.gcm.TrackedPlaybacksFragment;
import org.elretia.kololibrary.gcm.database.GcmContract;
import org.elretia.koloworld.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in and sign-out from the drawer, with the TheKey stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInTest {

    /** Taps the drawer item, as the user does. */
    public static void drawer(Activity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's action as a tap would, and the wait then lets
        // the resulting work run.
        nav.getMenu().performIdentifierAction(item, 0);
        Host.until(() -> true);
    }

    /** Signs in by name through the drawer's login dialog. */
    public static void signIn(KoloMainActivity main, String name) {
        drawer(main, R.id.nav_the_key_login);
        // The login dialog is found by its fragment tag.
        DialogFragment login = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("loginDialog");
        ((EditText) login.getDialog().findViewById(android.R.id.edit)).setText(name);
        ((android.app.AlertDialog) login.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The submit-activity item turns visible after sign-in completes, so it marks the end of
        // the wait.
        Host.until(() -> menu.findItem(R.id.nav_submit_activity).isVisible());
    }

    @Test
    public void signInShowsRecentActivityAndSignOutClearsTheMinistries() {
        KoloMainActivity main = Host.mainScreen();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_submit_activity).isVisible());

        signIn(main, "grace");
        assertTrue(menu.findItem(R.id.nav_the_key_logout).isVisible());
        assertFalse(menu.findItem(R.id.nav_the_key_login).isVisible());
        Thread sync = Host.sync();
        // Host.sync returns the thread doing the sync, and counting ministries before it ends
        // would race it.
        Host.until(() -> !sync.isAlive());
        assertEquals(1, ministries());

        drawer(main, R.id.nav_the_key_logout);
        Host.until(() -> menu.findItem(R.id.nav_the_key_login).isVisible());
        assertFalse(menu.findItem(R.id.nav_the_key_logout).isVisible());
        assertFalse(menu.findItem(R.id.nav_submit_activity).isVisible());
        // Signing out clears the synced ministries.
        assertEquals(0, ministries());
    }

    private static int ministries() {
        // try-with-resources closes the cursor once its rows are counted.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(GcmContract.getMinistriesUri(), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void recentActivityWaitsForTheService() {
        // GcmService does not bind: the screen stays where it is and says so
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), GcmService.class));
        KoloMainActivity main = Robolectric.buildActivity(KoloMainActivity.class).setup().get();
        main.navigate(R.id.nav_submit_activity);
        assertEquals(main.getString(R.string.toast_thekey_service_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(main.getCurrentFragment() instanceof TrackedPlaybacksFragment);
    }
}
