/*
 * Drives the region and configuration screens through Robolectric and the Host helper, and checks
 * what each user action leaves behind: the current configuration, the saved language and default
 * locale, queued downloads, toasts and the next activity started. The list tests read rows as
 * ConfigurationListItem entries separated by ConfigurationHeader rows. The parsing test builds
 * KoloConfiguration straight from JSON assets. The stored configuration lives in the
 * kolo_africa_preferences file under the key configuration. The asset helper supplies the JSON
 * text for both setting and importing configurations.
 */
package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartatix.common.language.LanguagePreferences;
import com.gartatix.common.language.LanguageSwitcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.elretia.koloworld.Host;
import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Regions and configurations: choosing one, the app language, importing a .kolo file. */
@RunWith(RobolectricTestRunner.class)
public class RegionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingARegionStoresItSetsItsLanguageQueuesItsMediaAndOpensTheMainScreen() {
        // Launches the app and casts the first screen it opens to ConfigurationActivity, so a
        // fresh start is expected to open on the region list.
        ConfigurationActivity regions = regions();
        ListView list = (ListView) regions.findViewById(R.id.stockconfigslist);
        // find gives null until the row is loaded, so the wait repeats; the Integer it finally
        // returns is unboxed into the row position.
        int cairo = Host.until(() -> find(list, "Cairo Book Fair"));
        // A null view is enough: the click is dispatched by position and the adapter's item id, as
        // a tap on that row would be.
        list.performItemClick(null, cairo, list.getItemIdAtPosition(cairo));

        assertEquals("Cairo Book Fair", KoloConfiguration.getKoloConfiguration().Title);
        // Choosing the region also sets its language, both in the saved preference and in the
        // process default locale.
        assertEquals("ar", LanguagePreferences.getInstance(app).getLanguageTags());
        assertEquals("ar", Locale.getDefault().getLanguage());
        // Any LaunchActivity screens between the choice and the main screen are followed one by
        // one; any other screen on the way fails the test.
        Activity main = Host.follow();
        while (!(main instanceof KoloMainActivity)) {
            assertTrue(main instanceof LaunchActivity);
            main = Host.follow();
        }
        assertEquals("Using configuration: Cairo Book Fair", ((TextView) main.findViewById(R.id.config_notice)).getText().toString());
        assertTrue(main.findViewById(R.id.config_bar).isShown());
        assertTrue(((android.widget.ImageView) main.findViewById(R.id.config_icon)).getDrawable() != null);
        // its Media: the film and the Bible chapter are queued for download
        Host.until(() -> DBContent.getInstance().getDownloadByRefId(app, "22658-jesus") != null
                && DBContent.getInstance().getDownloadByRefId(app, "ENGESVN2DA_John_1") != null);
    }

    @Test
    public void choosingALanguageSavesAppliesAndRestarts_DefaultReturnsToTheSystemLanguage() {
        // Captured before any change, so the default entry can be checked to return to it.
        String system = Locale.getDefault().getLanguage();
        // A configuration is stored first, so the test can show that choosing a language drops it
        // and getKoloConfiguration becomes null.
        KoloConfiguration.setConfiguration(app, asset("configs_regions/world.json"));
        ConfigurationActivity regions = (ConfigurationActivity) Host.start(new Intent(app, ConfigurationActivity.class));
        pick(regions, "fr");

        assertEquals("fr", LanguagePreferences.getInstance(app).getLanguageTags());
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertNull(KoloConfiguration.getKoloConfiguration());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK makes the relaunch replace the whole task instead of stacking LaunchActivity
        // on the old screens.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        regions = (ConfigurationActivity) Host.start(new Intent(app, ConfigurationActivity.class));
        // Matches the spinner entry whose locale language is the literal tag defaultlanguage;
        // picking it brings back the system language captured above.
        pick(regions, "defaultlanguage");
        assertEquals(system, LanguagePreferences.getInstance(app).getLanguageTags());
        assertEquals(system, Locale.getDefault().getLanguage());
        assertEquals(LaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importingAConfigurationFileSavesItListsItUnderRecentAndOpensTheMainScreen() throws Exception {
        Host.launch();
        Host.follow();
        File file = new File(app.getExternalFilesDir(null), "cairo.kolo");
        FileUtils.write(file, asset("configs_featured/cairo_book_fair.json"), StandardCharsets.UTF_8);
        // The kolo.server system property holds the base URL of the test server that serves the
        // second file.
        String served = System.getProperty("kolo.server") + "/files/configurations/lagos.kolo";

        // A local file URI and an HTTP URL go through the same VIEW intent. Each import must land
        // directly on the main screen, and the last one imported, Lagos, stays current.
        for (Uri uri : new Uri[]{Uri.fromFile(file), Uri.parse(served)}) {
            Host.start(new Intent(Intent.ACTION_VIEW, uri, app, ConfigurationActivity.class));
            assertTrue(Host.follow() instanceof KoloMainActivity);
        }
        assertEquals("Lagos Outreach", KoloConfiguration.getKoloConfiguration().Title);
        Host.until(() -> DBContent.getInstance().getDownloadByRefId(app, "529-jesus") != null);

        ConfigurationActivity regions = (ConfigurationActivity) Host.start(new Intent(app, ConfigurationActivity.class));
        ListView list = (ListView) regions.findViewById(R.id.stockconfigslist);
        Host.until(() -> list.getCount() > 0);
        List<String> titles = new ArrayList<>(); // those after the last header, Recent
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ConfigurationHeader) {
                // Each header restarts the collection, so only the rows of the final section
                // survive the loop.
                titles.clear();
            } else {
                titles.add(((ConfigurationListItem) item).getKoloConfiguration().Title);
            }
        }
        // Sorting with null uses natural String order, so the check does not depend on the order
        // the list shows.
        titles.sort(null);
        assertEquals(List.of("Cairo Book Fair", "Lagos Outreach"), titles);
    }

    @Test
    public void aFileThatIsNotAConfigurationGivesItsErrorKeepsTheStoredOneAndOpensNothing() throws Exception {
        String eastAfrica = asset("configs_regions/east_africa.json");
        KoloConfiguration.setConfiguration(app, eastAfrica);
        File file = new File(app.getExternalFilesDir(null), "playlist.kolo");
        // Valid JSON that lacks a Title, which the parsing test below shows is refused.
        FileUtils.write(file, "{\"name\":\"not a configuration\",\"media\":[]}", StandardCharsets.UTF_8);
        String missing = System.getProperty("kolo.server") + "/files/configurations/missing.kolo";

        for (Uri uri : new Uri[]{Uri.fromFile(file), Uri.parse(missing)}) {
            // Clearing the toasts on each pass keeps the first pass's message from satisfying the
            // second pass's check.
            ShadowToast.reset();
            Activity activity = Host.start(new Intent(Intent.ACTION_VIEW, uri, app, ConfigurationActivity.class));
            // The importer finishes itself on failure; waiting for that lets its toast appear
            // before it is read.
            Host.until(activity::isFinishing);
            assertEquals("Couldn't read the configuration file.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals("East Africa", KoloConfiguration.getKoloConfiguration().Title);
            assertEquals(eastAfrica, app.getSharedPreferences("kolo_africa_preferences", 0).getString("configuration", null));
        }
        // the same for an authorization file that can't be read
        Activity activity = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(missing), app,
                org.elretia.kololibrary.authorization.AuthorizationActivity.class));
        // An unreadable authorization file must likewise close its activity without starting
        // anything.
        Host.until(activity::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aConfigurationReadsItsLimitsAndMediaAndRejectsWhatLacksATitle() throws Exception {
        KoloConfiguration cairo = new KoloConfiguration(app, asset("configs_featured/cairo_book_fair.json"));
        assertEquals("EG", cairo.EnabledCountries[0].countryId);
        assertEquals(2, cairo.EnabledCountries[0].enabledLanguages.length);
        assertTrue(cairo.EnabledSpokesUrl.contains("http://dbt.io/"));
        // Media entries are read in file order: the second is audio carrying a damId.
        assertEquals(KoloMedia.SERVICE_DRATEVAN, cairo.Media.get(0).service);
        assertEquals(KoloMedia.TYPE_AUDIO, cairo.Media.get(1).mediaType);
        assertEquals(KoloMedia.SERVICE_DBT, cairo.Media.get(1).service);
        assertEquals("ENGESVN2DA", cairo.Media.get(1).dbt.damId);

        // Only Title and ShortDescription are given, so the limits fall back to empty rather than
        // null, and no app language is set.
        KoloConfiguration bare = new KoloConfiguration(app, "{\"Title\":\"Bare\",\"ShortDescription\":\"no limits\"}");
        assertEquals(0, bare.EnabledCountries.length);
        assertTrue(bare.EnabledSpokesUrl.isEmpty() && bare.Media.isEmpty());
        assertNull(bare.AppLanguageBcp47);
        // A missing Title makes the constructor throw JSONException. The AssertionError is not
        // caught, so a constructor that returns fails the test.
        try {
            new KoloConfiguration(app, "{\"ShortDescription\":\"no title\"}");
            throw new AssertionError("read a configuration without a title");
        } catch (JSONException expected) {
        }

        // a stored configuration that can no longer be read is dropped at the start, with a word
        app.getSharedPreferences("kolo_africa_preferences", 0).edit().putString("configuration", "{\"Title\":").commit();
        // initialize reads the stored string at startup; when it cannot be parsed, the key is
        // removed and a toast is shown instead of failing.
        KoloConfiguration.initialize(app);
        assertNull(KoloConfiguration.getKoloConfiguration());
        assertFalse(app.getSharedPreferences("kolo_africa_preferences", 0).contains("configuration"));
        assertEquals("Could not read configuration.", ShadowToast.getTextOfLatestToast());
    }

    private ConfigurationActivity regions() {
        Host.launch();
        return (ConfigurationActivity) Host.follow();
    }

    /** Selects the spinner's entry for the language, as a tap in its drop-down does. */
    private static void pick(ConfigurationActivity regions, String language) {
        Spinner spinner = (Spinner) regions.findViewById(R.id.spinner_language);
        // The at-once wait lets the host run pending work, so the spinner's adapter is filled
        // before it is read.
        Host.until(() -> true);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Entries are matched by the language of each LocaleHolder's locale, and the first
            // match is selected.
            if (((LanguageSwitcher.LocaleHolder) spinner.getItemAtPosition(i)).getLocale().getLanguage().equals(language)) {
                spinner.setSelection(i);
                // Waits again so the selection's save, locale change and restart have happened
                // before the caller checks them.
                Host.until(() -> true);
                return;
            }
        }
        throw new AssertionError("no " + language + " in the spinner");
    }

    /**
     * Returns the position of the first item with that title, skipping header rows, or null so a
     * Host.until wait keeps trying.
     */
    private static Integer find(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ConfigurationListItem && title.equals(((ConfigurationListItem) item).getKoloConfiguration().Title)) {
                return i;
            }
        }
        return null;
    }

    private String asset(String path) {
        try {
            // Reads a bundled asset as UTF-8 text; an IOException becomes an AssertionError, so
            // callers need no throws clause.
            return IOUtils.toString(app.getAssets().open(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
