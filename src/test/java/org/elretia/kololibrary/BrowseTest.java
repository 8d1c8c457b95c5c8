/*
 * Robolectric tests drive the app's browse flow through its real screens: each test stores a
 * region configuration read from assets, launches the app through Host and waits for the current
 * fragment's list to fill before reading it. The helpers countries, languages and spokes poll with
 * Host.until until the expected fragment is current and its adapter has content, so a test calls
 * one after each tap that changes screen. Rows are read by asking the adapter for a fresh view at
 * a position, so rows off screen can be checked too. Every helper relies on the field main, which
 * each start call replaces.
 */
package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.koloworld.Host;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Browse: countries, the shortcut bar, the languages of a country and the media types (spokes) of
 * a language, from the launcher with a region chosen before, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

    /**
     * The application context, used for the database, resources, cache directory and system
     * services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; every helper that finds views or fragments needs start to have run first.
     */
    private KoloMainActivity main;

    @Test
    public void countriesOfTheRegionShowWithFlagsAndReloadOnRefresh() {
        start(region("east_africa"));
        GridView grid = countries();
        // texts begins at position 2, so the first two grid cells are left out of the comparison.
        assertEquals(Arrays.asList("Kenya", "Tanzania"), texts(grid, 2, R.id.country_name));
        assertEquals(R.drawable.flag_ke, flag(grid, 2));
        // Position 3 is Tanzania in the list above, expected to show R.drawable.empty_flag instead
        // of a country flag.
        assertEquals(R.drawable.empty_flag, flag(grid, 3));

        View refresh = main.findViewById(R.id.countries_empty_button_refresh);
        refresh.performClick();
        // Checked right after the click, before the host runs anything, so it sees the button
        // disabled while the reload is under way.
        assertFalse(refresh.isEnabled());
        Host.until(refresh::isEnabled);
        // After the reload the grid again holds four cells: the two leading cells plus Kenya and
        // Tanzania.
        assertEquals(4, grid.getCount());

        // Position 2 is Kenya, the first country after the two leading cells.
        grid.performItemClick(null, 2, 0);
        ListView languages = languages();
        assertEquals(Arrays.asList("English", "Swahili - Kiswahili"), texts(languages, 0, R.id.language_name));
    }

    @Test
    public void aRefreshThatFailsCanBeTappedAgain() {
        // Kept so the finally block can point later steps and tests back at the usual server.
        String server = System.getProperty("kolo.server");
        System.setProperty("kolo.server", "http://127.0.0.1:9"); // nothing answers there
        View refresh;
        try {
            start(region("east_africa"));
            // Host.until returns the supplier's first non-null value, here the empty view once the
            // country screen has made it.
            View empty = Host.until(() -> main.findViewById(R.id.countries_empty));
            Host.until(() -> empty.getVisibility() == View.VISIBLE);
            refresh = main.findViewById(R.id.countries_empty_button_refresh);
            refresh.performClick();
            // The empty view showing again means the refresh has failed and ended.
            Host.until(() -> empty.getVisibility() == View.VISIBLE);
        } finally {
            System.setProperty("kolo.server", server);
        }
        // With the server restored, the button must still be usable, and this second tap must
        // reach the countries grid.
        assertTrue(refresh.isEnabled());
        refresh.performClick();
        countries();
    }

    @Test
    public void countriesAreLimitedByTheConfigurationAndSortedAndOneCountryGoesStraightOn() {
        start(region("world"));
        // The world configuration allows seven countries, and they are shown sorted by name.
        assertEquals(Arrays.asList("Egypt", "France", "Kenya", "Mexico", "Nigeria", "Tanzania", "United States"),
                texts(countries(), 2, R.id.country_name));

        // West Africa allows only Nigeria, so the country grid is skipped and the languages of NG
        // open at once.
        start(region("west_africa"));
        assertEquals(Arrays.asList("English", "Hausa", "French - Français"), texts(languages(), 0, R.id.language_name));
        assertEquals("NG", current().getArguments().getString("country_code"));
    }

    @Test
    public void shortcutsOpenTheMediaTypesOfTheirLanguage() {
        start(region("east_africa"));
        countries();
        main.findViewById(R.id.language_button_2).performClick();
        assertEquals("English", spokeLanguage().name);

        // Each shortcut is tapped from the Browse screen, so the test goes back there before every
        // tap.
        main.navigate(R.id.nav_browse);
        countries();
        main.findViewById(R.id.language_button_3).performClick();
        assertEquals("Korean", spokeLanguage().name);

        main.navigate(R.id.nav_browse);
        countries();
        View recent = main.findViewById(R.id.language_button_4);
        assertEquals(View.VISIBLE, recent.getVisibility());
        recent.performClick();
        ListView recents = (ListView) main.findViewById(R.id.recent_languages);
        // Recent languages are listed newest first: Korean was opened last, English before it.
        assertEquals(Arrays.asList("Korean", "English"), names(recents));
        recents.performItemClick(null, 1, 0);
        assertEquals("English", spokeLanguage().name);
    }

    @Test
    public void anUpdateFromVersion2WithNoRecentLanguagesTableOpensTheDatabase() {
        // the recent languages table is made when first needed, so an old install may lack it
        SQLiteDatabase old = DBContent.getInstance().getDatabase(app);
        // An install at version 2 is mimicked by dropping the table and lowering the version;
        // closing makes the next getDatabase open it again from that state.
        old.execSQL("DROP TABLE IF EXISTS recent_languages");
        old.setVersion(2);
        old.close();
        // Opening a version 2 database without the table must still give a database at version 5.
        assertEquals(5, DBContent.getInstance().getDatabase(app).getVersion());
    }

    @Test
    public void everyShortcutLanguageIsInTheBundledDatabase() {
        // The bundled database is extracted first, so the lookups below read it.
        DBContent.extractDatabase(app);
        // The string array is parsed into pairs keyed by ISO code, with database ids as values.
        Map<String, String> ids = Utils.getKeyValuePairsFromStringArray(app.getResources().getStringArray(R.array.language_ids));
        // The ISO codes that the shortcut buttons rely on.
        for (String iso : new String[]{"ara", "eng", "zho", "kor"}) {
            assertTrue(iso, ids.containsKey(iso));
        }
        for (String id : ids.values()) {
            // Each value must parse as an integer and name a language that has an ISO code.
            KoloLanguage language = DBContent.getInstance().getDratevanLanguageById(app, Integer.parseInt(id));
            assertNotNull(id, language);
            assertNotNull(id, language.isoCode);
        }
    }

    @Test
    public void languagesShowTopLanguagesAndPlayAPreview() {
        // Every media source reports a 60000 ms duration and no preparation delay, so a preview
        // can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start(region("world"));
        // Position 8 is the seventh country after the two leading cells (2 + 6), United States.
        countries().performItemClick(null, 8, 0);
        ListView languages = languages();
        // The two header rows, Top languages and All languages, are read through the R.id.header
        // fallback in texts.
        assertEquals(Arrays.asList("Top languages", "Spanish - Español", "English", "Arabic - العربية", "French - Français", "Hausa",
                "All languages", "English", "Spanish - Español", "Arabic - العربية", "French - Français", "Hausa", "Swahili - Kiswahili"),
                texts(languages, 0, R.id.language_name));

        // Position 2 is English under Top languages: 0 is the header and 1 is Spanish.
        View english = row(languages, 2);
        english.findViewById(R.id.icon_sound_layout).performClick();
        Host.until(() -> soundIcon(languages, 2) == R.drawable.icon_stop);
        // A fresh row view is taken, because the icon shown depends on the adapter's state after
        // the first tap.
        row(languages, 2).findViewById(R.id.icon_sound_layout).performClick();
        assertEquals(R.drawable.icon_language_audio, soundIcon(languages, 2));

        // Position 12 is Swahili, the last row under All languages, which starts with its header
        // at 6.
        row(languages, 12).findViewById(R.id.name_layout).performClick();
        assertEquals("Swahili", spokeLanguage().name);
    }

    @Test
    public void languagesShowWithoutPreviewsWhenThePreviewsAnswerNoData() {
        // Kept so the finally block restores it and later tests fetch normally.
        ResponseCache previous = ResponseCache.getDefault();
        ResponseCache.setDefault(new ResponseCache() { // answers the previews' request with an empty object
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // A null answer is a cache miss, so every other request still goes to the server.
                return !uri.getPath().endsWith("/media-languages") ? null : new CacheResponse() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return new HashMap<>();
                    }

                    @Override
                    public InputStream getBody() {
                        return new ByteArrayInputStream("{}".getBytes());
                    }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            start(region("east_africa"));
            countries().performItemClick(null, 2, 0);
            ListView languages = languages();
            assertEquals(Arrays.asList("English", "Swahili - Kiswahili"), texts(languages, 0, R.id.language_name));
            // With no preview data, the sound control of the first language row is disabled.
            assertFalse(row(languages, 0).findViewById(R.id.icon_sound_layout).isEnabled());
        } finally {
            ResponseCache.setDefault(previous);
        }
    }

    @Test
    public void languagesAreLimitedByTheConfigurationAndOneLanguageGoesStraightOn() {
        start(region("east_africa"));
        // Position 3 is Tanzania, whose languages the configuration cuts to Swahili alone, so the
        // spokes screen opens directly.
        countries().performItemClick(null, 3, 0);
        assertEquals("Swahili", spokeLanguage().name);
    }

    @Test
    public void mediaTypesOfALanguageOpenTheirScreens() {
        start(region("world"));
        assertEquals(Arrays.asList("Bible.is Audio", "JESUS Film Video", "Bible Stories for Children", "Worship Songs"),
                names(english()));
        List<Spoke> list = items(english());
        // In the world configuration all four media types of English are enabled.
        assertTrue(list.get(0).isEnabled() && list.get(1).isEnabled() && list.get(2).isEnabled() && list.get(3).isEnabled());

        // Each call to english() goes back to Browse and taps the English shortcut again, so every
        // row tap starts from a fresh spokes screen.
        row(english(), 0).performClick();
        Host.until(() -> current() instanceof AudioBibleFragment);
        assertEquals("ENG", current().getArguments().getString("language_dbt"));

        row(english(), 1).performClick();
        Host.until(() -> current() instanceof VideoListFragment);
        assertTrue(current().getArguments().getBoolean("hardcoded_spoke"));

        row(english(), 2).performClick();
        Host.until(() -> current() instanceof VideoListFragment);
        // A spoke from the server reaches the film list as a parcelable argument, not as the
        // hardcoded_spoke flag.
        Spoke spoke = current().getArguments().getParcelable("dynamic_spoke");
        assertEquals("Bible Stories for Children", spoke.getName());
    }

    @Test
    public void theFilmListOpenedAfterADynamicSpokeStillFallsBackToEnglish() {
        start(region("world"));
        countries().performItemClick(null, 8, 0);
        // Position 11 is Hausa under All languages.
        row(languages(), 11).findViewById(R.id.name_layout).performClick();
        // Row 2 is Bible Stories for Children; going back then returns to Hausa's spokes.
        row(spokes(), 2).performClick();
        Host.until(() -> current() instanceof VideoListFragment);
        main.onBackPressed();
        row(spokes(), 1).performClick();
        ListView films = Host.until(() -> {
            ListView list = current() instanceof VideoListFragment ? (ListView) main.findViewById(R.id.jesus_film_list) : null;
            return list != null && list.getCount() > 0 ? list : null;
        });
        // Hausa's films come from English, its fallback language: Magdalena, which Hausa lacks, is listed.
        assertEquals(3, films.getCount());
        assertEquals("Magdalena", ((KoloMedia) films.getItemAtPosition(2)).name);
    }

    @Test
    public void mediaTypesAreEnabledByTheServersAndFilteredByEnabledSpokes() {
        start(region("world"));
        countries().performItemClick(null, 8, 0);
        row(languages(), 11).findViewById(R.id.name_layout).performClick();
        List<Spoke> hausa = items(spokes());
        assertEquals(Arrays.asList("Bible.is Audio", "JESUS Film Video", "Bible Stories for Children", "Worship Songs"), names(hausa));
        // For Hausa only the JESUS Film and Bible Stories rows are enabled.
        assertEquals(Arrays.asList(false, true, true, false), enabled(hausa));

        start(region("east_africa"));
        assertEquals(Arrays.asList("Bible.is Audio", "JESUS Film Video"), names(english()));

        // An inline configuration whose only enabled spoke is the kids spoke on the configured
        // server.
        start("{\"Title\":\"Kids\",\"ShortDescription\":\"Kids\",\"EnabledCountries\":[],"
                + "\"EnabledSpokes\":[{\"Url\":\"" + System.getProperty("kolo.server") + "/spoke/kids/\"}]}");
        assertEquals(Arrays.asList("Bible Stories for Children"), names(english()));
    }

    @Test
    public void offlineAMediaTypeIsEnabledOnlyWithItsDownloads() {
        start(region("east_africa"));
        countries();
        // With no active network the app treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline and with nothing downloaded, both English media types are disabled.
        assertEquals(Arrays.asList(false, false), enabled(items(english())));

        // One saved audio download and one saved video for English are enough for the two media
        // types to become enabled.
        DBContent.getInstance().saveDownload(app, "Matthew 1", "English", "ENGESVN2DA_Matt_1", null, "http://x/a.mp3", KoloMedia.TYPE_AUDIO);
        DBContent.getInstance().saveDownload(app, "JESUS", "English", "529-jesus", null, "http://x/v.mp4", KoloMedia.TYPE_VIDEO);
        // Navigating back to Browse rebuilds the list, so the new downloads are taken into
        // account.
        main.navigate(R.id.nav_browse);
        assertEquals(Arrays.asList(true, true), enabled(items(english())));
    }

    @Test
    public void theSpokesListIsCachedForAnHour() throws Exception {
        // The spokes cache file in the app's cache directory, written here before the app reads
        // it.
        File cache = new File(app.getCacheDir(), "SpokesList.json");
        try (FileWriter out = new FileWriter(cache)) {
            // The cached list expires a minute from now and holds one spoke named Cached for
            // language 529, so it is used in place of the server's list.
            out.write("{\"expires_at\":" + (System.currentTimeMillis() + 60000) + ",\"spokes\":[{\"name\":\"Cached\",\"url\":\"u\",\"languages\":[529]}]}");
        }
        start(region("world"));
        // The cached spoke replaces the two server spokes that English lists when nothing is
        // cached.
        assertEquals(Arrays.asList("Bible.is Audio", "JESUS Film Video", "Cached"), names(english()));

        try (FileWriter out = new FileWriter(cache)) {
            // The cache expired 1 ms ago, so the next visit must fetch the list from the server
            // again.
            out.write("{\"expires_at\":" + (System.currentTimeMillis() - 1) + ",\"spokes\":[{\"name\":\"Cached\",\"url\":\"u\",\"languages\":[529]}]}");
        }
        // Taken before the fetch, so the new expiry can be bounded from below.
        long before = System.currentTimeMillis();
        main.navigate(R.id.nav_browse);
        assertEquals(Arrays.asList("Bible.is Audio", "JESUS Film Video", "Bible Stories for Children", "Worship Songs"), names(english()));
        long expires = (Long) ((JSONObject) new JSONParser().parse(new Scanner(cache).useDelimiter("\\A").next())).get("expires_at");
        // The new expiry is the fetch time plus 3600000 ms (one hour), so it must fall between
        // before + 3600000 and now + 3600000.
        assertTrue(expires >= before + 3600000 && expires <= System.currentTimeMillis() + 3600000);
    }

    @Test
    public void languagesStayWhenTheNetworkComesBack() {
        start(region("east_africa"));
        countries().performItemClick(null, 2, 0);
        ListView languages = languages();
        // An array, so the anonymous observer can increase the count.
        int[] changes = {0};
        languages.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        ((LanguageSelectionFragment) current()).onNetworkReconnected();
        // Waits for at least two change notifications from the adapter after the reconnect, then
        // checks that both languages are still listed.
        Host.until(() -> changes[0] >= 2);
        assertEquals(Arrays.asList("English", "Swahili - Kiswahili"), texts(languages, 0, R.id.language_name));
    }

    @Test
    public void mediaTypesLoadAfterAPauseDuringLoading() {
        start(region("east_africa"));
        countries();
        main.findViewById(R.id.language_button_2).performClick();
        // Waits until fillMediaTypesTask is set, so the pause below lands while the media types
        // are still loading.
        Host.until(() -> current() instanceof SpokeSelectionFragment && ((SpokeSelectionFragment) current()).fillMediaTypesTask != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // The list must still fill after the activity is paused and resumed in the middle of
        // loading.
        assertEquals(Arrays.asList("Bible.is Audio", "JESUS Film Video"), names(spokes()));
    }

    // ---- the app's screens ----

    private static String region(String name) {
        // Reads configs_regions/<name>.json from the assets; the \A delimiter makes Scanner return
        // the whole stream as one token.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("configs_regions/" + name + ".json")) {
            return new Scanner(in).useDelimiter("\\A").next();
        } catch (IOException e) {
            // A missing or unreadable asset fails the test instead of being returned as an empty
            // configuration.
            throw new AssertionError(e);
        }
    }

    /** Stores the configuration as the Regions screen does, then starts the app from its launcher. */
    private void start(String configuration) {
        KoloConfiguration.setConfiguration(app, configuration);
        Host.launch();
        // Host.follow gives the activity that the launch started; it replaces any main from an
        // earlier start.
        main = (KoloMainActivity) Host.follow();
    }

    private Fragment current() {
        return main.getCurrentFragment();
    }

    private GridView countries() {
        // The grid is returned only when it has more than two cells, so the two leading cells
        // alone do not count as loaded.
        return Host.until(() -> {
            GridView grid = current() instanceof CountrySelectionFragment ? (GridView) main.findViewById(R.id.country_list) : null;
            return grid != null && grid.getCount() > 2 ? grid : null;
        });
    }

    private ListView languages() {
        return Host.until(() -> {
            // Gives null while another fragment is current, so polling continues until the
            // language list has rows.
            ListView list = current() instanceof LanguageSelectionFragment ? (ListView) main.findViewById(R.id.language_list) : null;
            return list != null && list.getCount() > 0 ? list : null;
        });
    }

    private ListView spokes() {
        return Host.until(() -> {
            ListView list = current() instanceof SpokeSelectionFragment ? (ListView) main.findViewById(R.id.media_types_list) : null;
            // The spokes list is ready once its adapter is set, even if that adapter is empty.
            return list != null && list.getAdapter() != null ? list : null;
        });
    }

    private KoloLanguage spokeLanguage() {
        // Waits for the spokes screen before reading its selected_language argument.
        spokes();
        return current().getArguments().getParcelable("selected_language");
    }

    /** The media types of English, from the Browse screen's English shortcut. */
    private ListView english() {
        // Goes back to Browse only when it is not already showing, so the country grid and
        // shortcuts are present.
        if (!(current() instanceof CountrySelectionFragment)) {
            main.navigate(R.id.nav_browse);
        }
        countries();
        main.findViewById(R.id.language_button_2).performClick();
        return spokes();
    }

    private static View row(AdapterView<?> list, int position) {
        // With a null convertView the adapter builds a new row on each call, showing the data it
        // holds now.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> texts(AdapterView<?> list, int from, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = from; i < list.getCount(); i++) {
            View row = row(list, i);
            TextView text = row.findViewById(textId);
            // Header rows have no view with textId, so their R.id.header text is taken instead.
            texts.add((text != null ? text : (TextView) row.findViewById(R.id.header)).getText().toString());
        }
        return texts;
    }

    private static int flag(GridView grid, int position) {
        // The Robolectric shadow gives the resource id the drawable was loaded from, which the
        // tests compare with R.drawable values.
        return shadowOf(((ImageView) row(grid, position).findViewById(R.id.flag)).getDrawable()).getCreatedFromResId();
    }

    private static int soundIcon(ListView languages, int position) {
        return shadowOf(((ImageView) row(languages, position).findViewById(R.id.icon_sound)).getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> items(AdapterView<?> list) {
        Adapter adapter = list.getAdapter();
        List<T> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // An unchecked cast: a wrong T fails only where an element is later used as that type.
            items.add((T) adapter.getItem(i));
        }
        return items;
    }

    private static List<String> names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (Object item : items(list)) {
            // Items that are not Spoke are cast to KoloLanguage, so the list must hold only these
            // two kinds.
            names.add(item instanceof Spoke ? ((Spoke) item).getName() : ((KoloLanguage) item).name);
        }
        return names;
    }

    /**
     * An overload for lists already taken from an adapter, such as the result of items.
     */
    private static List<String> names(List<Spoke> spokes) {
        List<String> names = new ArrayList<>();
        for (Spoke spoke : spokes) {
            names.add(spoke.getName());
        }
        return names;
    }

    /**
     * Pairs with names(List<Spoke>) so that names and enabled states can be compared position by
     * position.
     */
    private static List<Boolean> enabled(List<Spoke> spokes) {
        List<Boolean> enabled = new ArrayList<>();
        for (Spoke spoke : spokes) {
            enabled.add(spoke.isEnabled());
        }
        return enabled;
    }
}
