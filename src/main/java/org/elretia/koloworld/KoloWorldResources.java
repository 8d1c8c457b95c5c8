package org.elretia.koloworld;

import org.elretia.kololibrary.ApplicationResources;

/**
 * Supplies this app's resource ids and settings to the shared library through
 * ApplicationResources; KoloWorldApplication installs an instance at startup, before the base
 * application starts.
 */
public class KoloWorldResources extends ApplicationResources
{
    /** Return the proper name for this application*/
    protected int getAppNameId() { return R.string.app_name; }

    /** Return the proper description for this application */
    protected int getAppNameAboutId() { return R.string.app_name_about; }

    /** Return the splash screen id for this application */
    protected int getSplashScreenId() { return R.id.splash_screen; }

    /** Return the splash screen image id */
    protected int getSplashScreenImageId() { return R.id.launch_image; }

    /** Return the layout that has all of the splash screen layouts, such as image and text */
    protected int getSplashScreenLayoutId() { return R.layout.splashscreen; }

    /** Return the continent for this application */
    protected String getContinent()
    {
        // No continent is configured for this app, so callers always receive null and must handle
        // it.
        return null;
    }

    /** Return if this is the Kolo China variant */
    public boolean isKoloChina() { return false; }

    /** Return the key for this application to query authentication api */
    public long getTheKeyId() { return 0L; }

    /** Return the log tag for all api logs */
    public String getLogTag() { return "KoloWorld"; }

    /** Return HockeyApp.net id for bug tracking / reporting */
    public String getHockeyAppId() { return "YOUR_HOCKEYAPP_APP_ID"; }

    /**
     * Dratevan API Key for this application
     */
    @Override
    public String getDratevanKey() {
        return "YOUR_DRATEVAN_API_KEY";
    }
}
