/*
 * Holds one process-wide provider of per-application values such as keys, the log tag, the
 * continent and splash screen and app name resource ids, which a concrete subclass supplies.
 * Startup code must call setInstance before anything calls getInstance, which otherwise throws.
 */
package org.elretia.kololibrary;

public abstract class ApplicationResources {

    private static ApplicationResources instance;

    public abstract String getDratevanKey();

    public abstract String getHockeyAppId();

    public abstract long getTheKeyId();

    public abstract String getLogTag();

    public abstract boolean isKoloChina();

    protected abstract int getSplashScreenLayoutId();

    protected abstract int getSplashScreenId();

    protected abstract int getSplashScreenImageId();

    protected abstract int getAppNameId();

    protected abstract int getAppNameAboutId();

    protected abstract String getContinent();

    /** Get the ProjectResources instance for the booted project */
    public static ApplicationResources getInstance() {
        if (instance == null) {
            throw new RuntimeException("ProjectResources not Initialized!");
        }
        return instance;
    }

    /** Set the ProjectResources instance during booting */
    public static void setInstance(final ApplicationResources instance) {
        // Replaces any earlier instance without a check; passing null makes later getInstance
        // calls throw again.
        ApplicationResources.instance = instance;
    }

}
