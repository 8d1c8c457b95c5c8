/*
 * Robolectric tests of KoloMainActivity's navigation and offline state. Each test begins with
 * main(), which stores the World region configuration from the assets, launches the app and
 * follows it to the main screen. Drawer choices go through tap, which opens the drawer, fires the
 * menu item and runs the host once, so each check sees the new fragment and toolbar title. The
 * offline test clears the network and points the kolo.server property at a closed port, and
 * restores the property in finally. It then restores the network and taps the offline item so that
 * Browse loads its countries.
 */
package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.GridView;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.elretia.koloworld.Host;
import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The main screen: its drawer, titles, Back and About, and the offline indicator. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The application the tests read shared preferences, strings and the connectivity service
     * from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theDrawerOpensEachScreenWithItsTitle_BackPops_AboutShowsTheApp() throws Exception {
        KoloMainActivity main = main();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        assertEquals("Browse", toolbar.getTitle().toString());
        // Each entry holds a drawer item id, the fragment class it must show and the toolbar title
        // it must set; the title is Browse before any tap.
        Object[][] screens = {{R.id.nav_playlists, PlaylistSelectionFragment.class, "Playlists"},
                {R.id.nav_library, DownloadsFragment.class, "Library"}, {R.id.nav_about, AboutFragment.class, "About"}};
        for (Object[] screen : screens) {
            tap(main, (Integer) screen[0]);
            assertEquals(screen[1], main.getCurrentFragment().getClass());
            assertEquals(screen[2], toolbar.getTitle().toString());
        }
        // The texts Host.show returns for the About screen must include the app's name, its about
        // string and the version.
        List<String> about = Host.show(main, "main-about");
        assertTrue(about.toString(), about.containsAll(List.of("KoloWorld",
                app.getString(R.string.app_name_about), "Version 1.24.2")));

        tap(main, R.id.nav_browse);
        // Back is pressed with the languages screen pushed over Browse, so it must pop to the
        // countries and restore the Browse title.
        openFirstCountry(main);
        main.onBackPressed();
        Host.until(() -> main.getCurrentFragment() instanceof CountrySelectionFragment);
        assertEquals("Browse", toolbar.getTitle().toString());
    }

    @Test
    public void fromAScreenPushedOverBrowseADrawerItemShowsItsTitle() throws Exception {
        KoloMainActivity main = main();
        // The Library item is tapped with a languages screen still pushed, and its own title must
        // still show.
        openFirstCountry(main);
        tap(main, R.id.nav_library);
        assertEquals("Library", ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
    }

    @Test
    public void openingRegionsFromTheDrawerKeepsTheConfiguration() throws Exception {
        KoloMainActivity main = main();
        tap(main, R.id.nav_regions);
        // Regions starts ConfigurationActivity, yet the stored configuration stays: its title is
        // still World, the preference key remains and the main screen keeps running.
        assertTrue(Host.follow() instanceof ConfigurationActivity);
        assertEquals("World", KoloConfiguration.getKoloConfiguration().Title);
        assertTrue(app.getSharedPreferences("kolo_africa_preferences", 0).contains("configuration"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void withNoNetworkTheOfflineItemShows_OnceBackItsTapTellsTheTopScreen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that finally can put it back for later tests, even when an assertion in the try
        // fails.
        String server = System.getProperty("kolo.server");
        shadowOf(cm).setActiveNetworkInfo(null);
        System.setProperty("kolo.server", "http://127.0.0.1:9"); // nothing answers there
        KoloMainActivity main;
        try {
            main = main();
            GridView countries = (GridView) main.findViewById(R.id.country_list);
            // Counts are read only once the first fragment is attached, so the grid's adapter
            // exists.
            Host.until(() -> main.getCurrentFragment().isAdded());
            assertEquals(2, countries.getAdapter().getCount()); // only the spacer cells: nothing loaded
            assertFalse(GlobalResources.checkForNetworkConnectivity(main)); // as a screen that needs the network does
        } finally {
            System.setProperty("kolo.server", server);
        }
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        // The offline item is looked up once the toolbar's menu holds it, then waited on until it
        // is visible.
        MenuItem offline = Host.until(() -> toolbar.getMenu().findItem(R.id.menu_offline_mode));
        Host.until(offline::isVisible);

        // A connected wifi network is put back before the tap, so the work the tap sets off finds
        // a network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        toolbar.getMenu().performIdentifierAction(R.id.menu_offline_mode, 0);
        GridView countries = (GridView) main.findViewById(R.id.country_list);
        Host.until(() -> countries.getAdapter().getCount() > 2); // Browse, told, loads its countries
        // The item hides again once the network is back.
        Host.until(() -> !toolbar.getMenu().findItem(R.id.menu_offline_mode).isVisible());
    }

    /** The main screen as a user with a stored region (World) meets it. */
    private KoloMainActivity main() throws Exception {
        // The configuration is written before the launch, so the app starts as a returning user
        // instead of asking for a region.
        KoloConfiguration.setConfiguration(app, IOUtils.toString(app.getAssets().open("configs_regions/world.json"), StandardCharsets.UTF_8));
        Host.launch();
        return (KoloMainActivity) Host.follow();
    }

    /** Taps Browse's first country, whose languages screen is pushed over it. */
    private static void openFirstCountry(KoloMainActivity main) {
        GridView countries = (GridView) main.findViewById(R.id.country_list);
        // More than two cells means at least one country besides the two spacers.
        Host.until(() -> countries.getAdapter().getCount() > 2);
        int first = 2; // after the grid's two spacer cells
        // The click passes no view; the position's adapter id stands as the row id.
        countries.performItemClick(null, first, countries.getItemIdAtPosition(first));
        Host.until(() -> main.getCurrentFragment() instanceof LanguageSelectionFragment);
    }

    /** Opens the drawer and taps the item. */
    private static void tap(KoloMainActivity main, int item) {
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs the host once, so the fragment change the menu action set off is done before the
        // caller checks it.
        Host.until(() -> true);
    }
}
