/*
 * Keeps the one current app configuration for the whole process. It is stored as JSON in private
 * shared preferences and parsed into public fields for title, countries, media, spokes and image
 * URIs. initialize loads the saved JSON into ConfigurationHolder. setConfiguration and
 * deleteConfiguration change what is stored and tell registered listeners. Listeners are held
 * weakly and join each time they ask for the configuration. The icon and splash bitmaps are loaded
 * lazily from app assets or the image cache on first use and are kept once they load.
 */
package org.elretia.kololibrary.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.gartatix.common.CommonConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.elretia.kololibrary.DownloadUrls;
import org.elretia.kololibrary.GlobalResources;
import org.elretia.kololibrary.TextTranslator;

public class KoloConfiguration {

    /**
     *  Holder class for main configuration
     */
    private static class ConfigurationHolder {
        public static KoloConfiguration configuration;
    }

    /**
     * Set of interfaces for all kolo activities to register for configuration events
     */
    public interface OnKoloConfigurationChangedListener {
        void onConfigurationInvalidated();
    }
    /**
     * The set is backed by a WeakHashMap, so a listener is dropped once nothing else refers to it
     * and never has to unregister. A null entry can be present, which is why the notify loop skips
     * null.
     */
    private static final Set<OnKoloConfigurationChangedListener> listeners = Collections.newSetFromMap(new WeakHashMap<OnKoloConfigurationChangedListener, Boolean>());

    /**
     * Read in The previous configuration at load time.
     * @param context
     */
    public static void initialize(Context context)
    {
        final SharedPreferences preferences = getSharedPreferences(context);
        final String configurationJson = preferences.getString("configuration", null);
        // A missing or empty stored string leaves any configuration already in the holder in
        // place; only a parse failure clears it.
        if (configurationJson != null && configurationJson.length() != 0)
        {
            try {
                ConfigurationHolder.configuration = new KoloConfiguration(context, configurationJson);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Kolo", "Error Reading in configuration: " + e.toString());
                // The stored JSON that failed to parse is removed, so the same failure does not
                // come back on every launch; the holder is set to null and listeners are told.
                KoloConfiguration.deleteConfiguration(context);
                Toast.makeText(context, "Could not read configuration.", Toast.LENGTH_LONG).show();
            }
        }
    }
    private static SharedPreferences getSharedPreferences(Context context) {
        return  context.getSharedPreferences("kolo_africa_preferences", Context.MODE_PRIVATE);
    }

    public static KoloConfiguration getKoloConfiguration()
    {
        // Registers a null listener, which the notify loop skips, so callers get the current
        // configuration without registering for changes.
        return getKoloConfiguration(null);
    }
    public static KoloConfiguration getKoloConfiguration(OnKoloConfigurationChangedListener listener)
    {
        listeners.add(listener);
        return ConfigurationHolder.configuration;
    }

    public static void setConfiguration(Context context, String json)
    {
        final SharedPreferences preferences =  getSharedPreferences(context);
        // commit() writes before it returns, and initialize then reparses the stored string. If
        // that parse fails, deleteConfiguration notifies listeners, and the call below notifies
        // them a second time.
        preferences.edit().putString("configuration", json).commit();

        initialize(context);
        notifyListenersConfigurationInvalidated(listeners);
    }
    public static void deleteConfiguration(Context context)
    {
        final SharedPreferences preferences =  getSharedPreferences(context);
        preferences.edit().remove("configuration").apply();

        ConfigurationHolder.configuration = null;
        notifyListenersConfigurationInvalidated(listeners);
    }

    /**
     * Every non-null listener still reachable in the weak set is called on the calling thread, in
     * the set's iteration order.
     */
    private static void notifyListenersConfigurationInvalidated(Set<OnKoloConfigurationChangedListener> listeners)
    {
        for(OnKoloConfigurationChangedListener l : listeners)
        {
            if(l != null)
            {
                l.onConfigurationInvalidated();
            }
        }
    }


    public String Title;
    public final String TitleNative;
    public String ShortConfiguration;

    public KoloCountry[] EnabledCountries;
    public String AppLanguageBcp47;
    public Set<String> EnabledSpokesUrl;
    public ArrayList<KoloMedia> Media;

    public Uri iconUrl = null;
    public Uri splashUrl = null;


    private Bitmap icon;
    private Bitmap splash;

    public float CreatedWith;
    private String json;

    /**
     * Title and ShortDescription are required, and getString throws JSONException if either is
     * missing. ShortDescription fills the ShortConfiguration field. Optional URIs that are empty
     * are treated as absent. EnabledCountries, Media and EnabledSpokes that are missing or JSON
     * null become empty collections, never null, so callers can iterate them without checks. The
     * raw JSON is kept for getJson.
     */
    public KoloConfiguration(Context context, String json) throws JSONException {
        this.json = json;

        JSONObject object = new JSONObject(json);
        Title = object.getString("Title");
        TitleNative = TextTranslator.getInstance().translate(Title);

        ShortConfiguration = object.getString("ShortDescription");

        this.AppLanguageBcp47 = object.optString("AppLanguageBcp47", null);

        final String iconUriString = object.optString("IconUrl", null);
        if(iconUriString != null && !iconUriString.equals(""))
            this.iconUrl = Uri.parse(iconUriString);
        final String splashUri = object.optString("SplashUrl", null);
        if (splashUri != null && !splashUri.equals("")) {
            this.splashUrl = Uri.parse(splashUri);
        }
        if(object.has("EnabledCountries") && !object.isNull("EnabledCountries"))
        {
            this.EnabledCountries = getCountryArray(object.getJSONArray("EnabledCountries"));
        }
        else
        {
            this.EnabledCountries = getCountryArray(null);
        }

        if(object.has("Media") && !object.isNull("Media"))
        {
            this.Media = getMediaArray(object.getJSONArray("Media"));
        }
        else
        {
            this.Media = getMediaArray(null);
        }
        if(object.has("EnabledSpokes") && !object.isNull("EnabledSpokes"))
        {
            this.EnabledSpokesUrl = getSpokeArray(object.getJSONArray("EnabledSpokes"));
        }
        else
        {
            this.EnabledSpokesUrl = getSpokeArray(null);
        }


    }

    /**
     * Each element must be an object with an integer LanguageId, or a JSONException is thrown.
     */
    private KoloLanguage[] getLanguageArray(JSONArray array) throws JSONException {
        KoloLanguage[] cArray = new KoloLanguage[array.length()];
        for(int i = 0; i < array.length(); ++i)
        {
            JSONObject o = array.getJSONObject(i);
            cArray[i] = new KoloLanguage(o.getInt("LanguageId"));
        }
        return cArray;
    }

    /**
     * A null array gives a zero-length array. A country without EnabledLanguages gets null for its
     * languages, not an empty array. Each country object needs a CountryId.
     */
    private KoloCountry[] getCountryArray(JSONArray array) throws JSONException {
        KoloCountry[] cArray = null;
        if(array != null) {
            cArray = new KoloCountry[array.length()];
            for (int i = 0; i < array.length(); ++i) {
                JSONObject o = array.getJSONObject(i);
                KoloLanguage[] enabledLanguages = (o.has("EnabledLanguages")) ? getLanguageArray(o.getJSONArray("EnabledLanguages")) : null;
                cArray[i] = new KoloCountry(o.getString("CountryId"), enabledLanguages);
            }
        }else{
            cArray = new KoloCountry[0];
        }
        return cArray;
    }

    /**
     * Only each element's Url string is kept. Duplicate URLs collapse into one set entry, and
     * iteration order is not kept.
     */
    private Set<String> getSpokeArray(JSONArray array) throws JSONException
    {
        Set<String> modules;
        if(array != null)
        {
            modules = new HashSet<String>(array.length());
            for(int i = 0; i < array.length(); ++i)
            {
                JSONObject o = array.getJSONObject(i);
                modules.add(o.getString("Url"));
            }
        }
        else
        {
            modules = new HashSet<String>();
        }
        return modules;
    }

    /**
     * Each media object needs Type and Id. An optional Dbt object selects SERVICE_DBT; missing
     * fields inside it default to "" and chapter 0. For example,
     * {"Type":t,"Id":"a","Dbt":{"bookId":"b"}} gives a DBT media item with bookId "b",
     * chapterNumber 0 and empty other strings. Without Dbt the service is SERVICE_DRATEVAN and dbt
     * is null.
     */
    private ArrayList<KoloMedia> getMediaArray(JSONArray array) throws JSONException
    {
        ArrayList<KoloMedia> modules;
        if(array != null)
        {
            modules = new ArrayList<KoloMedia>(array.length());
            for(int i = 0; i < array.length(); ++i)
            {
                JSONObject o = array.getJSONObject(i);

                // The playlist value is read but not stored.
                if (o.has("Playlist")) {
                    o.getString("Playlist");
                }
                final KoloDbt dbt;
                if(o.has("Dbt")) {
                    final JSONObject dbto = o.getJSONObject("Dbt");
                    final String languageDbt = dbto.optString("languageDbt");
                    final String damId = dbto.optString("damId");
                    final String bookId = dbto.optString("bookId");
                    final String bookName = dbto.optString("bookName");
                    final int chapterNumber = dbto.optInt("chapterNumber");
                    dbt = new KoloDbt(languageDbt, damId, bookId, bookName, chapterNumber);
                }
                else
                {
                    dbt = null;
                }

                KoloMedia media = new KoloMedia();
                media.mediaType = KoloMedia.typeIntFromString(o.getString("Type"));
                media.id = o.getString("Id");
                media.dbt = dbt;
                media.service = dbt != null ? KoloMedia.SERVICE_DBT : KoloMedia.SERVICE_DRATEVAN;
                media.downloadUrls = new DownloadUrls(null, null); // none given: a download looks up the asset details
                modules.add(media);
            }
        }
        else
        {
            modules = new ArrayList<KoloMedia>();
        }
        return modules;
    }

    public String getJson()
    {
        return json;
    }
    public Bitmap getIcon(Context context)
    {
        // Loads only while icon is still null, so one success is kept for later calls. A failure
        // leaves it null, and the next call tries again.
        if(iconUrl != null && icon == null) {
            if (iconUrl.getScheme().equals(CommonConstants.SCHEME_ASSET)) {
                final String path = iconUrl.getHost() + iconUrl.getPath();
                final AssetManager assets = context.getAssets();
                try (InputStream in = assets.open(path)) {
                    icon = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());
                } catch (IOException e) {
                   e.printStackTrace();
                }
            }
            else {
                try {
                    // Other schemes go through the image cache by full URI string; this call
                    // declares InterruptedException, so it can wait on other work.
                    icon = GlobalResources.getCachedImage(iconUrl.toString(), context);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return icon;
    }
    /**
     * Same loading rules as getIcon: the bitmap is kept after the first successful load, and a
     * failure leaves it null so the next call tries again.
     */
    public Bitmap getSplash(Context context){
        if(splashUrl!=null) {
            if (splash != null)
                return splash;
            if (splashUrl.getScheme().equals(CommonConstants.SCHEME_ASSET)) {
                final String path = splashUrl.getHost() + splashUrl.getPath();
                final AssetManager assets = context.getAssets();
                try (InputStream in = assets.open(path)) {
                    splash = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    splash = GlobalResources.getCachedImage(splashUrl.toString(), context);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return splash;
    }
}
