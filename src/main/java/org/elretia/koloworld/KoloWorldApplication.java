package org.elretia.koloworld;

import org.elretia.kololibrary.ApplicationResources;
import org.elretia.kololibrary.BaseApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of this app; installs its resources into the shared library before the base startup
 * runs.
 */
public class KoloWorldApplication extends BaseApplication
{
    Logger logger = LoggerFactory.getLogger(KoloWorldApplication.class);

    public void onCreate()
    {
        // set the static class Application resources before the base application starts
        ApplicationResources.setInstance(new KoloWorldResources());

        super.onCreate();

        logger.error("KoloWorld Started!");
    }

}
