/*
 * Android service that hosts GcmSyncAdapter for the sync framework. onCreate builds the adapter
 * once with the application context, and onBind hands the framework that adapter's binder, so
 * onCreate must have run before any bind.
 */
package org.elretia.kololibrary.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmSyncService extends Service {
    private GcmSyncAdapter gcmSyncAdapter;
    private Logger logger = LoggerFactory.getLogger(GcmSyncService.class);

    @Override
    public IBinder onBind(Intent intent) {
        logger.info("onBind()");
        return gcmSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate()");
        if (gcmSyncAdapter == null) {
            gcmSyncAdapter = new GcmSyncAdapter(getApplicationContext(), true);
        }
    }
}
