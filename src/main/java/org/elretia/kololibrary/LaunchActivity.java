/*
 * Shows the splash screen and then runs startup work before handing off to the next activity.
 * onCreate prepares the configuration, splash, language and translator on the UI thread, then
 * passes InitializeTask to GlobalResources.execute. The task's doInBackground may start
 * RunOnceStartupTask and RunAfterUpdateStartupTask, copies the bundled stock playlists into the
 * stock playlist directory, and sets up downloads. It then renames .json playlists and waits for
 * RunOnceStartupTask if one was started. It opens ConfigurationActivity when no KoloConfiguration
 * exists, otherwise KoloMainActivity, and finishes itself.
 */
package org.elretia.kololibrary;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.gartatix.common.language.LanguagePreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloPlaylist;

/*
     This is the first activity that is generally executed.
     First execute the initial launch tasks after which
     check the library info. Based on that info
     If library info is available then go to the KoloMainActivity
     Otherwise go to the ConfigurationActivity
 */

public class LaunchActivity extends BaseActivity {
    SharedPreferences sharedPrefs;


    /**
     * Called from InitializeTask's background thread. It renames each top-level .json file in the
     * stock playlist directory (listFiles is not recursive), so /dir/a.json becomes
     * /dir/a.koloplaylist.
     */
    private void renamePlaylists() {
        File playlistDir = KoloPlaylist.getStockPlaylistsDir(this);
        Collection<File> files = FileUtils.listFiles(playlistDir, new String[] {"json"} , false);
        for (File file : files) {
            try {
                String fileName = FilenameUtils.removeExtension (file.getAbsolutePath ());
                File newFile = new File (fileName + ".koloplaylist");
                file.renameTo (newFile);
            } catch(Exception ex) {
                // Toasts must be shown on the UI thread, and this method runs in the background.
                runOnUiThread (new Runnable () {
                    @Override
                    public void run () {
                        Toast.makeText (LaunchActivity.this, "error renaming files " + file.getName (), Toast.LENGTH_LONG).show ();
                    }
                });
                file.delete ();
                ex.printStackTrace ();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) getSupportActionBar().hide();

        KoloConfiguration.initialize (LaunchActivity.this);
        SplashScreen.show (this, KoloConfiguration.getKoloConfiguration (), this);

        // These values are only written to the verbose log for diagnosis and are not used
        // elsewhere.
        long maxMemory = Runtime.getRuntime().maxMemory();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = manager.getMemoryClass();
        Log.v("KoloLibrary", "maxMemory: " + Long.toString(maxMemory) + " memoryClass: " + Integer.toString(memoryClass));

        LanguagePreferences.getInstance(this);
        TextTranslator.reinit(this);

        GlobalResources.execute (new InitializeTask(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNetworkReconnected() {

    }

    /**
     * Inner class, so launchActivity and LaunchActivity.this refer to the same activity, and both
     * forms are used below.
     */
    class InitializeTask extends AsyncTask<Void, Void, Void> {
        LaunchActivity launchActivity;

        InitializeTask(LaunchActivity activity) {
            launchActivity = activity;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The reference is kept so that the activity switch further down can wait for this
            // task to finish.
            RunOnceStartupTask runOnceStartupTask = null;
            if (GlobalResources.initialLaunch (LaunchActivity.this, false ) ) {
                runOnceStartupTask = new RunOnceStartupTask();
                GlobalResources.execute (runOnceStartupTask);
            }

            if (GlobalResources.initialLaunch (LaunchActivity.this, true ) ) {
                RunAfterUpdateStartupTask runAfterUpdateStartupTask = new RunAfterUpdateStartupTask ();
                GlobalResources.execute (runAfterUpdateStartupTask);
            }

            File stockPlaylistsDir = KoloPlaylist.getStockPlaylistsDir(LaunchActivity.this);
            AssetManager assetManager = getAssets();
            try  {
                // Each asset under "stockplaylists" is copied by name into the directory and
                // overwrites any file with the same name. Because this runs before
                // renamePlaylists, copied .json assets are converted to .koloplaylist on every
                // launch.
                for (String playlistFileName : assetManager.list("stockplaylists")) {
                    File playlistFile = new File (stockPlaylistsDir, playlistFileName);
                    InputStream inputStream = assetManager.open("stockplaylists" + File.separator + playlistFileName);
                    FileUtils.copyInputStreamToFile (inputStream, playlistFile);
                }
            } catch (IOException e) {
                // A failed asset listing or copy only prints the stack trace, and startup still
                // continues to the next activity.
                e.printStackTrace();
            }

            // downloads
            sharedPrefs = getSharedPreferences("kolo_africa_preferences", MODE_PRIVATE);
            DownloadService.initializeDownloadsService (launchActivity);
            renamePlaylists ();

            // get() blocks this background thread until the extraction work is done, so the next
            // activity never starts before the database and demo video are extracted. An interrupt
            // or failure is only printed, and the launch proceeds anyway.
            if (runOnceStartupTask != null) {
                try {
                    runOnceStartupTask.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            Intent intent;
            KoloConfiguration koloConfiguration = KoloConfiguration.getKoloConfiguration ();

            // A missing configuration means setup has not been done, so the user is sent to
            // ConfigurationActivity.
            if (koloConfiguration == null) {
                intent = new Intent(launchActivity, ConfigurationActivity.class);
            } else {
                intent = new Intent(LaunchActivity.this, KoloMainActivity.class);
            }
            startActivity(intent);
            // Finishing removes the splash screen from the back stack, so pressing back in the
            // next activity does not return to it.
            finish();
            return null;
        }
    }

    @Override
    public String getTrackerScreenTitle() {
        return "Splash screen";
    }

    /**
     * When the configuration becomes invalid, the splash activity simply closes.
     */
    @Override
    public void onConfigurationInvalidated() {
        finish();
    }


    private class RunOnceStartupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            DBContent.extractDatabase (LaunchActivity.this);
            GlobalResources.extractDemoVideo (LaunchActivity.this);
            return null;
        }
    }

    private class RunAfterUpdateStartupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            return null;
        }
    }
}
