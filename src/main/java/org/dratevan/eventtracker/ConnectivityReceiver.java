package org.dratevan.eventtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.dratevan.common.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restarts EventTrackerService when the network comes back so that reports held from earlier can
 * be sent.
 */
public class ConnectivityReceiver extends BroadcastReceiver
{
    static final Logger logger = LoggerFactory.getLogger(ConnectivityReceiver.class);


    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent == null)
        {
            return;
        }

        // Checking the trace level first avoids formatting the extras when trace logging is off.
        if(logger.isTraceEnabled() && intent.getExtras() != null)
        {
            logger.trace("ConnectivityReceiver: Connectivity Changed: {}", Util.toString(intent.getExtras()));
        }

        // disregard if there is a loss of connectivity.
        // we only care about reconnection so we can start any previously cached events have been discovered hanging around.
        if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == false)
        {
            // A broadcast without EXTRA_NO_CONNECTIVITY is treated as connected too, since the
            // extra defaults to false.
            logger.trace("ConnectivityReceiver: Connectivity Reestablished");
            Intent eventTrackerIntent = new Intent(context, EventTrackerService.class);
            // Tells EventTrackerService that this start came from a connectivity change.
            eventTrackerIntent.putExtra("INTENT_NETWORK_CONNECTIVITY", true);

            context.startService(eventTrackerIntent);
        }
    }
}
