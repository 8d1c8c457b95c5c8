/*
 * Lets the user pick the app's configuration in one of two ways: by opening a configuration file
 * sent in through a VIEW intent, or by tapping an entry in a sectioned list. The file path
 * downloads the JSON on a background task and checks that it parses. It then stores it, keeps a
 * copy in the configurations folder, starts its media downloads and opens KoloMainActivity. The
 * list path fills the shared configurationItems list from a background task. That task first
 * caches icon and splash images, then lists default, featured and recently imported configurations
 * under headers. A tap stores the chosen configuration, downloads its media, applies its app
 * language and restarts through LaunchActivity, while each language switch drops the stored
 * configuration.
 */
package org.elretia.kololibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.gartatix.common.CommonConstants;
import com.gartatix.common.language.LanguageSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloConfigurationUtils;
import org.elretia.kololibrary.configuration.KoloPlaylist;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ConfigurationActivity extends TrackedAppCompatActivity implements TrackableScreen
{
    /**
     * Backing list given to configsAdapter; GetConfigurationItemsTask refills this same instance
     * rather than replacing it, because the adapter keeps the reference it was built with. Stays
     * null when the activity was opened with a file.
     */
    private List<ConfigurationItem> configurationItems;
    private ConfigsAdapter configsAdapter;
    private SharedPreferences sharedPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.v("Kolo", "ConfigurationActivity: Received Intent");

        sharedPrefs = getSharedPreferences("kolo_africa_preferences", Context.MODE_PRIVATE);

        // A VIEW intent carrying a data URI means a configuration file is being opened: this
        // branch sets no layout, and the activity finishes once LoadConfiguration completes,
        // whether it succeeds or fails.
        if ((getIntent().getAction() != null && getIntent().getAction().matches(Intent.ACTION_VIEW))
                && getIntent().getData() != null)
        {
            new LoadConfiguration(this).execute(getIntent().getData());
        }
        else
        {
            setContentView(R.layout.configuration);

            configurationItems = new ArrayList<>();

            // Starting the task before the adapter is attached is fine: its onPostExecute runs on
            // the main thread, so it cannot run before onCreate returns, and it refills the list
            // the adapter already holds.
            new GetConfigurationItemsTask().execute();

            ListView listView = (ListView) findViewById(R.id.stockconfigslist);
            configsAdapter = new ConfigsAdapter(this, 0, configurationItems);
            listView.setAdapter(configsAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // Only a ConfigurationListItem changes the configuration; a tap on a header
                    // row goes straight to the restart below and leaves the stored configuration
                    // untouched.
                    if(adapterView != null)
                    {
                        if (adapterView.getItemAtPosition(i) instanceof ConfigurationListItem)
                        {
                            ConfigurationListItem configurationListItem = (ConfigurationListItem) adapterView.getItemAtPosition(i);

                            if(configurationListItem != null)
                            {
                                KoloConfiguration koloConfiguration = configurationListItem.getKoloConfiguration();

                                TrackingUtils.trackEvent(
                                        ConfigurationActivity.this,
                                        new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION, "region_selected")
                                                .set("configuration_title", koloConfiguration.Title)
                                                .set("configuration_applanguage_bcp47", koloConfiguration.AppLanguageBcp47));

                                String json = koloConfiguration.getJson();

                                // downloadMedia and setAppLanguageToConfig read the configuration
                                // back through KoloConfiguration.getKoloConfiguration() rather
                                // than using the local koloConfiguration, so the JSON is stored
                                // first.
                                saveConfig(json);
                                downloadMedia();
                                setAppLanguageToConfig();
                            }
                        }
                    }

                    // Runs for every tap, header rows included, and finishes this activity so Back
                    // does not return to the list.
                    Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            final Spinner spinner = (Spinner) findViewById(R.id.spinner_language);

            languageSwitcher = new LanguageSwitcher(ConfigurationActivity.this,
                    spinner,
                    LaunchActivity.class,
                    R.string.Default,
                    R.array.enabled_locales,
                    new LanguageSwitcher.LanguageEvent()
                    {
                        @Override
                        public void switched(Locale locale)
                        {
                            locale = Locale.getDefault(); // the language now in force: the "Default" entry's marker locale has no ISO 3 code
                            TrackingUtils.trackEvent(
                                    ConfigurationActivity.this,
                                    new TrackingUtils.KoloEventBuilder(TrackingUtils.CATEGORY_SELECTION, "locale_selected")
                                            .set("locale_language_name", locale.getDisplayLanguage())
                                            .set("locale_language_iso3", locale.getISO3Language())
                                            .set("locale_language_code", locale.getLanguage()));

                            // Every switch, including one to the Default entry, calls
                            // deleteConfiguration to drop the stored configuration.
                            KoloConfiguration.deleteConfiguration(getApplicationContext());
                        }
                    });
        }
    }

    /**
     * Set only in onCreate's list branch and used by setAppLanguageToConfig; the file branch never
     * reaches that method, so a null here is never used.
     */
    LanguageSwitcher languageSwitcher;

    private void saveConfig(String json)
    {
        KoloConfiguration.setConfiguration(this, json);
    }

    /**
     * Keeps a copy of the current configuration as <sha1 of Title>.kolo in the configurations
     * folder, which the Recent section lists later. Hashing the title gives each title a fixed
     * file name, so importing a configuration with the same title overwrites its file instead of
     * adding a second Recent entry. Nothing is written when there is no current configuration, and
     * write failures are only logged.
     */
    protected void writeCurrentConfigurationToFilesystem()
    {
        if (KoloConfiguration.getKoloConfiguration() != null)
        {
            String folder = getConfigDir(this);

            GlobalResources.checkDir(folder);

            String path = FilenameUtils.concat(folder, GlobalResources.sha1(KoloConfiguration.getKoloConfiguration().Title) + ".kolo");

            try
            {
                File f = new File(path);
                try (FileOutputStream outputStream = new FileOutputStream(f))
                {
                    // getBytes() uses the platform default charset, which matches the
                    // Charset.defaultCharset() used when getConfigurationItems reads these files
                    // back.
                    byte[] byteArray = KoloConfiguration.getKoloConfiguration().getJson().getBytes();
                    outputStream.write(byteArray);
                }
            }
            catch (FileNotFoundException e)
            {
                Log.e("Kolo", "writeCurrentConfigurationToFilesystem: FileNotFoundException: " + e.getMessage());
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.e("Kolo", "writeCurrentConfigurationToFilesystem: IOException: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves to a configurations folder inside the app's private files directory,
     * <filesDir>/configurations; being static, it needs only a Context.
     */
    public static String getConfigDir(Context context)
    {
        return FilenameUtils.concat(context.getFilesDir().toString(), "configurations");
    }

    /**
     * Copies the current configuration's Media entries into a new playlist built with null for all
     * three constructor arguments, and hands that playlist to DownloadPlaylist.
     */
    private void downloadMedia()
    {
        KoloPlaylist media = new KoloPlaylist(null, null, null);
        media.addAll(KoloConfiguration.getKoloConfiguration().Media);
        new DownloadPlaylist(this, media).invoke();
    }

    /**
     * Applies the configuration's language tag; a null or empty tag leaves the app language as it
     * is. new Locale takes the tag as a language code, so "fr" gives French with no country.
     */
    private void setAppLanguageToConfig()
    {
        KoloConfiguration koloConfiguration = KoloConfiguration.getKoloConfiguration();

        String language = koloConfiguration.AppLanguageBcp47;

        if(language != null && language.length() != 0)
        {
            languageSwitcher.setAppLanguage(new Locale(language));
        }
    }

    /**
     * Fetches a configuration from the intent's URI off the main thread, then applies it on the
     * main thread. Any download exception is printed and leaves json empty, which onPostExecute
     * reports with the same toast as a parse failure.
     */
    class LoadConfiguration extends AsyncTask<Uri, Void, String>
    {
        Context context;

        LoadConfiguration(Context context)
        {
            this.context = context;
        }

        @Override
        protected String doInBackground(Uri... params)
        {
            String json = "";

            try
            {
                Uri uri = params[0];

                json = GlobalResources.downloadFile(context, uri);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(String json)
        {
            super.onPostExecute(json);

            try
            {
                // An empty result covers both a failed download and an empty file; in either case
                // the user sees the toast and the activity closes.
                if (json != null && json.length() > 0)
                {
                    new KoloConfiguration(context, json); // throws for a file that is not a configuration, before the stored one is replaced
                    // After validation the steps run in order: store the configuration, keep a
                    // copy for the Recent list, start media downloads, then open the main screen.
                    // The copy and the downloads read the configuration that saveConfig stored.
                    saveConfig(json);
                    writeCurrentConfigurationToFilesystem();
                    downloadMedia();
                    mainAndFinish();
                }
                else
                {
                    Toast.makeText(context, "Couldn't read the configuration file.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            catch (Exception e)
            {
                // Any exception from parsing or from the steps after it lands here, so a run that
                // stops partway still shows the toast and closes the activity.
                Toast.makeText(context, "Couldn't read the configuration file.", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish();
            }
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing KoloMainActivity in the
     * task, so this screen does not stay stacked above the main one.
     */
    private void mainAndFinish()
    {
        Intent intent = new Intent(ConfigurationActivity.this, KoloMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * TrackableScreen hooks: the activity serves as its own context and is tracked under the
     * screen title "Regions".
     */
    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public String getTrackerScreenTitle()
    {
        return "Regions";
    }

    /**
     * Builds the list rows off the main thread and delivers them to the main thread for display.
     */
    private class GetConfigurationItemsTask extends AsyncTask<Void, Void, List<ConfigurationItem>>
    {
        @Override
        protected List<ConfigurationItem> doInBackground(Void... voids)
        {
            // Image prefetch covers every configuration that loadAllConfigurations returns, before
            // any row is built. If one image fails, the exception is printed and the rest of that
            // configuration's prefetch is skipped (the splash, when the icon fails), but the loop
            // moves on to the next configuration.
            for (KoloConfiguration configuration : KoloConfigurationUtils.loadAllConfigurations(ConfigurationActivity.this))
            {
                try
                {
                    prefetchImage(configuration.iconUrl);
                    prefetchImage(configuration.splashUrl);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return getConfigurationItems();
        }

        @Override
        protected void onPostExecute(List<ConfigurationItem> configurationItems)
        {
            // clear plus addAll swaps in the new rows without replacing the list object, and
            // notifyDataSetChanged then redraws the list.
            ConfigurationActivity.this.configurationItems.clear();
            ConfigurationActivity.this.configurationItems.addAll(configurationItems);
            ConfigurationActivity.this.configsAdapter.notifyDataSetChanged();
        }

        private void prefetchImage(Uri uri) throws InterruptedException, IOException
        {
            // Skips null URIs, asset-scheme URIs and images already cached, so only other images
            // that are not yet cached are fetched.
            if (uri != null && !uri.getScheme().matches(CommonConstants.SCHEME_ASSET) && !GlobalResources.isImageCached(uri.toString(), ConfigurationActivity.this))
            {
                GlobalResources.cacheImage(uri.toString(), ConfigurationActivity.this);
            }
        }

        private ArrayList<ConfigurationItem> getConfigurationItems()
        {
            // Row order is fixed: the Default header and the REGIONS configurations, then the
            // Featured header and the FEATURED ones, then the Recent header and the .kolo files
            // saved by writeCurrentConfigurationToFilesystem. Each header is added even when its
            // section is empty.
            ArrayList<ConfigurationItem> items = new ArrayList<>();

            items.add(new ConfigurationHeader(getString(R.string.configurations_default)));

            for (KoloConfiguration koloConfiguration : KoloConfigurationUtils.loadConfigurations(ConfigurationActivity.this, KoloConfigurationUtils.FolderName.REGIONS))
            {
                items.add(new ConfigurationListItem(ConfigurationActivity.this, koloConfiguration));
            }

            items.add(new ConfigurationHeader(getString(R.string.configurations_featured)));

            for (KoloConfiguration koloConfiguration : KoloConfigurationUtils.loadConfigurations(ConfigurationActivity.this, KoloConfigurationUtils.FolderName.FEATURED))
            {
                // When isKoloChina() is true, the Featured section keeps only the configuration
                // titled exactly "Cairo Book Fair" and skips the rest; otherwise every featured
                // entry is kept.
                if (ApplicationResources.getInstance().isKoloChina() && !"Cairo Book Fair".equals(koloConfiguration.Title))
                {
                    continue;
                }

                items.add(new ConfigurationListItem(ConfigurationActivity.this, koloConfiguration));
            }

            items.add(new ConfigurationHeader(getString(R.string.configurations_recent)));

            // Makes sure the folder exists before it is listed. The false passed to listFiles
            // means subfolders are not searched, and only files ending in .kolo are returned.
            GlobalResources.checkDir(getConfigDir(ConfigurationActivity.this));

            Collection<File> files = FileUtils.listFiles(new File(getConfigDir(ConfigurationActivity.this)), new String[]{"kolo"}, false);

            for (File file : files)
            {
                try (FileInputStream inputStream = new FileInputStream(file))
                {
                    // An IOException or JSONException on one file is logged and that file is left
                    // out; the loop goes on with the remaining files.
                    KoloConfiguration koloConfiguration = new KoloConfiguration(ConfigurationActivity.this, IOUtils.toString(inputStream, Charset.defaultCharset()));
                    items.add(new ConfigurationListItem(ConfigurationActivity.this, koloConfiguration));
                }
                catch (IOException e)
                {
                    Log.w("Kolo", "getConfigurationItems: IOException reading recent configs: " + e.getMessage());
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    Log.w("Kolo", "getConfigurationItems: JSONException reading recent configs: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            return items;
        }
    }
}
