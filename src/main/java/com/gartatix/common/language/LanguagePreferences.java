package com.gartatix.common.language;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.gartatix.common.CrashlyticsUtils;

import java.util.HashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Stores the app language preference and applies it to the application's locale configuration.
 * Also builds the language tag lists used to request metadata.
 */
public class LanguagePreferences {
	/**
	 * Only the class name is used here, so every instance shares this logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LanguagePreferences.class);

	/**
	 * The process-wide singleton. After the first call to getInstance, the context argument of
	 * later calls is ignored.
	 */
	private static LanguagePreferences instance = null;

	/**
	 * This is a marker stored under "app_language" that means "follow the system language". It is
	 * not a real language code. LanguageSwitcher compares it with Locale.getLanguage(), which
	 * lowercases, so it must stay all lowercase.
	 */
	protected static String DEFAULT_LANGUAGE = "defaultlanguage";
    HashMap<String, String> deprecatedLanguageCodeReplacement;

	private SharedPreferences sharedPrefs = null;
	/**
	 * Set when the object is created, before the constructor's setLanguage overwrites the process
	 * default. It keeps the system locale so that the "default" choice can return to it later.
	 */
	private Locale originalDefaultLocale = Locale.getDefault();
	private Context context;

	private OnLanguageChangeListener onLanguageChangeListener;

	/**
	 * Constructor
	 *
	 * @param context the context to bind to
	 */
	private LanguagePreferences(Context context){
		// The application context is kept because the static instance lives for the whole process.
		this.context = context.getApplicationContext();

		// Java Locales still use some deprecated language codes,
		// so we map them here to their current BCP47 codes.
        deprecatedLanguageCodeReplacement = new HashMap<>();
        deprecatedLanguageCodeReplacement.put("iw", "he");
        deprecatedLanguageCodeReplacement.put("in", "id");
        deprecatedLanguageCodeReplacement.put("ji", "yi");

		// This must run before setLanguage below, which reads the saved language. savePref is
		// false there because the value already came from these preferences.
		sharedPrefs = this.context.getSharedPreferences("jfm_common_preferences", Context.MODE_PRIVATE);

		// set the locale of the app to the saved language in the persistent settings
		setLanguage(getAppLocale(), false);
	}

	/**
	 * Provides instance of LanguagePreferences
	 *
	 * @param context the context of the application to bind to
	 * @return an instance of this class
	 */
	public static synchronized LanguagePreferences getInstance(Context context) {
		if (instance == null) {
			instance = new LanguagePreferences(context);
		}
		return instance;
	}

	/**
	 * Updates the application's locale configuration after a system configuration change.
	 *
	 * @param newConfig the new system configuration, may be null
	 */
	public void configurationChanged(Configuration newConfig) {
		// remember the system locale from the new configuration
		if (newConfig != null) {
			// Remembers the new system locale, so a later switch back to "default" uses it.
			originalDefaultLocale = newConfig.locale;
		}

		// get the application-specific locale
		Locale appDefaultLocale = getAppLocale();

		// set the default language for the application-level locale
		if (isDefaultSystemLanguage()) {
			originalDefaultLocale = Locale.getDefault();
			appDefaultLocale = originalDefaultLocale;
		} else {
			// A specific language was chosen, so it is applied again as the process default and
			// stays in force after the system change.
			Locale.setDefault(appDefaultLocale);
		}

		// update the language setting in the configuration and update the context
		Configuration config = new Configuration();
		config.locale = appDefaultLocale;

		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());

		callOnChangeListener();
	}

	/**
	 * check if the saved app language is the default system language
	 *
	 * @return true/false result from the comparison
	 */
	protected boolean isDefaultSystemLanguage() {
		return getAppLanguageCode().equals(DEFAULT_LANGUAGE);
	}

	/**
	 * Set the language of this instance
	 *
	 * @param locale Locale language
	 * @param savePref whether to save the language in the preferences
	 */
	@SuppressLint("CommitPrefEdits")
	protected void setLanguage(Locale locale, boolean savePref) {
		// save the preferences for a later time
		if (savePref) {
			// Only the language part is saved, so Locale("pt", "BR") is stored as "pt". commit()
			// writes synchronously, so the value is on disk before LanguageSwitcher restarts the
			// app.
			sharedPrefs.edit().putString("app_language", locale.getLanguage()).commit();
		}

		// if we have default language set
		if (isDefaultSystemLanguage()) {
			// The check reads the value saved just above, so the save must come first. Passing the
			// marker locale with savePref true lands here and uses the system locale.
			locale = originalDefaultLocale;
		}

		// get current config
		Configuration config = context.getResources().getConfiguration();

		// set new default locale for the entire process
		Locale.setDefault(locale);

		// set the new default locale for the configuration
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // setLocale exists from API 17. Older versions need the public field.
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }

		// update the configuration for the context
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());

		// crashlytics info update
		CrashlyticsUtils.setCrashlyticsCustomKeyString("Language Preferences App Language",
				getLanguageTags());
		CrashlyticsUtils.setCrashlyticsCustomKeyBoolean("Language Preferences Default", 
				isDefaultSystemLanguage());

		// A listener can only be set after getInstance returns, so the constructor's call never
		// notifies anyone.
		callOnChangeListener();
	}

	private void callOnChangeListener(){
		// The system language is mapped too, so the listener gets "he" rather than "iw".
		String BCP47DefaultLocale = convertJavaLanguageToBcp47Language(originalDefaultLocale.getLanguage());
		
		if(this.onLanguageChangeListener != null){
			// The first argument is the app's single language code from getLanguageTags(), for
			// example "he", not a comma-separated list.
			this.onLanguageChangeListener.OnLanguageChange(getLanguageTags(), BCP47DefaultLocale, isDefaultSystemLanguage());
		}
	}


	/**
	 * Check whether the given locale's language is the current app language.
	 *
	 * @param localeTwo The Locale to check
	 * @return      True if the languages are the same, false if not.
	 */
	boolean isCurrentLocale(Locale localeTwo){

		// Only the language is compared, so Locale("en", "GB") matches a saved "en".
		String appLanguageCode = getAppLanguageCode();

		if (localeTwo == null
				|| appLanguageCode == null) {
			return false;
		}

		if(isDefaultSystemLanguage()){
			// In default mode the comparison uses the process default language instead of the
			// marker.
			return localeTwo.getLanguage().equals(Locale.getDefault().getLanguage());
		}

		return appLanguageCode.equals(localeTwo.getLanguage());
	}

	/**
	 * Get the language code for the current language
	 *
	 * @return The current language as a string (ex: "en")
	 */
	private String getAppLanguageCode() {
		// read the saved language, falling back to the default system language marker
		String language = sharedPrefs.getString("app_language", DEFAULT_LANGUAGE);
		return language;
	}

	/**
     * Get the current language as a {@link Locale}
     *
     * @return The current language as a {@link Locale}
     */
	Locale getAppLocale() {
		// While the marker is stored, this returns a locale whose language is the marker itself.
		// Callers check isDefaultSystemLanguage first.
		return new Locale(getAppLanguageCode());
	}

	/**
     * Given a list of languages supported by an asset, and a desired language, build
     *   a list of preference for metadata to retrieve such as descriptions and title,
     *   ex.  defaulting to English in case an asset does not have th desired language.
     *
     * @param supportedLanguages the supported languages of the asset
     * @param languageCode the desired language
     * @return the metadata language tags to retrieve it with delimited by a ,
     */
    protected String getMetadataLanguageTagsForLanguageCode(String[] supportedLanguages, String languageCode){
        // if assets 'supported languages' param is null, treat the user's language as supported,
        //   otherwise, see if user language is supported and if not, default to english
        //   If the user's language is supported, get english metadata too in the case the asset doesn't
        //     have any of the user's system languages
        String metaLanguages;
        // Examples: (null, "fr") gives "fr,en", ({"de"}, "fr") gives "en", an empty array gives
        // "en", and "en" always gives "en" alone. Matching ignores case, but the output keeps
        // languageCode as passed.
        boolean isLocaleSupported = true;
        if(supportedLanguages != null) {
            isLocaleSupported = false;
            for(String lang : supportedLanguages){
                if(lang.equalsIgnoreCase(languageCode)){
                    isLocaleSupported = true;
                    break;
                }
            }
        }
        if(Locale.ENGLISH.getLanguage().equals(languageCode) || !isLocaleSupported){
            metaLanguages = Locale.ENGLISH.getLanguage();
        } else {
            metaLanguages = languageCode + "," + Locale.ENGLISH.getLanguage();
        }
        return metaLanguages;
    }

	/**
	 * Overload of {@link LanguagePreferences#getMetadataLanguageTagsForLanguageCode(String[], String)}
	 * @param locale your locale to search
	 * @return a String of language tags separated by a comma. The first one in the list is the default
	 */
	public String getMetadataLanguageTagsForLocale(Locale locale){
    	// This uses locale.getLanguage() as is, without the deprecated-code mapping that
    	// getLanguageTags applies.
    	return getMetadataLanguageTagsForLanguageCode(null, locale.getLanguage());
	}
	/**
	 * Gets the current app language, or the system language if the default is selected.
	 * @return The BCP47 language code of the User's Current Language such as "en"
	 */
	public String getLanguageTags(){
		String javaLanguage = isDefaultSystemLanguage() ? Locale.getDefault().getLanguage() : getAppLanguageCode();
        // For example, a stored "iw" is returned as "he".
        return convertJavaLanguageToBcp47Language(javaLanguage);
	}

    /**
     * Convert any java language code to a proper BCP47 language code
     * @param javaLanguageCode A possible java language code
     * @return the java language code transcribed to a BCP47 language code
     */
	private String convertJavaLanguageToBcp47Language(String javaLanguageCode){

        /*
         * Replace any deprecated Java language codes, such as old Hebrew, with
         *   the new language code.
         */
        if(javaLanguageCode != null && deprecatedLanguageCodeReplacement.containsKey(javaLanguageCode)) {
            // Only "iw", "in" and "ji" are mapped. Every other code, and null, passes through
            // unchanged.
            return deprecatedLanguageCodeReplacement.get(javaLanguageCode);
        } else {
            return javaLanguageCode;
        }
    }

    /**
     * Get the current language from pref {@link LanguagePreferences#getInstance(Context)}
     *   and get the metadata language tags fo that language
     *
     * @return metadata language tags for the user's language
     * @see LanguagePreferences#getMetadataLanguageTagsForLanguageCode(String[], String)
     */
    public String getMetadataLanguageTags(){
        return getMetadataLanguageTagsForLanguageCode(null, getLanguageTags());
    }
    /**
     * Get the current language from pref {@link LanguagePreferences#getInstance(Context)}
     *   and get the metadata language tags fo that language
     *
     * @param supportedLanguages String box of Supported Languages in case the content does
     *                           not have the user's specific language
     * @return metadata language tags for the user's language
     * @see LanguagePreferences#getMetadataLanguageTagsForLanguageCode(String[], String)
     */
    public String getMetadataLanguageTags(String[] supportedLanguages){
        return getMetadataLanguageTagsForLanguageCode(supportedLanguages, getLanguageTags());
    }

    /**
	 * Interface callback for when the locale changes, as this is how the application updates
	 * @param listener the listener to notify on language changes
	 */
    public void setOnLanguageChangeListener(OnLanguageChangeListener listener){
    	this.onLanguageChangeListener = listener;
    }

	/**
	 * Interface for {@link LanguagePreferences}
	 */
    public static abstract class OnLanguageChangeListener{
		
		/**
		 * This is called from both setLanguage and configurationChanged, including when the
		 * language has not actually changed.
		 */
		public abstract void OnLanguageChange(String metadataLanguageTags, String language, boolean useDefaultLanguage);
	}

	/**
     * Retrieves a value from resources configured for the first language of the given tags.
     *
     * @param metadataLanguageTags Language tags in the format "en" or "en,am" which are a list of
     *                             tags split by a comma of which the first tag is the preferred one
     * @param resourceGetter The specific getter function to look for the strings in resources for.
     * @return The value returned by the getter for the resources of the preferred language
     */
    public String getResourcesForMetadataLanguageTags(String metadataLanguageTags,
                                                      Function<String, Resources> resourceGetter){
		// Only the first tag is used, so "fr,en" gives "fr". With no comma, or a comma at index 0
		// as in ",en", the whole string is used.
		int idx = metadataLanguageTags.indexOf(',');
		String firstLanguage;
		if (idx > 0) {
			firstLanguage = metadataLanguageTags.substring(0, idx);
		} else {
			firstLanguage = metadataLanguageTags;
		}

		Resources res = context.getResources();
		AssetManager assets = res.getAssets();
		DisplayMetrics metrics = res.getDisplayMetrics();
		Locale locale = new Locale(firstLanguage);
		Configuration appConfig = new Configuration();
		appConfig.locale = locale;

		// A separate Resources object with its own configuration, so the app's shared Resources
		// keep their locale.
		Resources appResources = new Resources(assets, metrics, appConfig);

		String resourceVal = resourceGetter.call(appResources);

		Configuration defaultConfig = res.getConfiguration();
		new Resources(assets, metrics, defaultConfig);

		return resourceVal;
	}

	/**
     * Interface for functions that read values from resources
     *
     * @param <F> Returned Object Type of the Function
     * @param <T> Passed In Object Type of the Function
     */
	public interface Function<F, T> {
		/**
         * Implementation of the Function
         *
         * @param t parameter of the function
         * @return  returned object
         */
		F call(T t);
	}
}
