/*
 * Checks the LanguagePreferences singleton: setLanguage saves and applies a locale, and
 * getMetadataLanguageTagsForLanguageCode builds a comma-separated tag list that ends in English.
 */
package com.gartatix.common.language;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app-language preference that the Regions screen's language switcher sets. */
@RunWith(RobolectricTestRunner.class)
public class LanguagePreferencesTest {

    @Test
    public void aChosenLanguageIsSavedAndAppliedAndDefaultReturnsToTheSystemLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        LanguagePreferences preferences = LanguagePreferences.getInstance(app);
        // Captured before any change, so that the later reset to DEFAULT_LANGUAGE can be compared
        // with it.
        String system = Locale.getDefault().getLanguage();

        preferences.setLanguage(Locale.FRENCH, true);
        assertEquals("fr", preferences.getLanguageTags());
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        // The choice is read straight from the "jfm_common_preferences" file in private mode (0).
        assertEquals("fr", app.getSharedPreferences("jfm_common_preferences", 0).getString("app_language", null));

        // DEFAULT_LANGUAGE brings both the locale and the tags back to the captured system
        // language.
        preferences.setLanguage(new Locale(LanguagePreferences.DEFAULT_LANGUAGE), true);
        assertEquals(system, Locale.getDefault().getLanguage());
        assertEquals(system, preferences.getLanguageTags());
    }

    @Test
    public void metadataFallsBackToEnglish() {
        LanguagePreferences preferences = LanguagePreferences.getInstance(RuntimeEnvironment.getApplication());

        assertEquals("fr,en", preferences.getMetadataLanguageTagsForLanguageCode(null, "fr"));
        // Because the given array lacks "fr", the requested code is dropped and only "en" is left.
        assertEquals("en", preferences.getMetadataLanguageTagsForLanguageCode(new String[] {"de"}, "fr"));
        // English is not repeated as "en,en".
        assertEquals("en", preferences.getMetadataLanguageTagsForLanguageCode(null, "en"));
    }
}
