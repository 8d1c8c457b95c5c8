package org.dratevan.eventtracker;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.dratevan.common.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EventTrackerService that handles all communication to the
 * TrackerService server.
 */
public class EventTrackerService extends Service {

    /**
     * The SLF4J Logger
     */
    static final Logger logger = LoggerFactory.getLogger(EventTrackerService.class);

    /**
     * The Binder for the service
     */
    private final IBinder eventTrackerServiceBinder = new EventTrackerService.EventTrackerServiceBinder();

    /**
     * True if this service is bound, false otherwise
     */
    private boolean hasClients;

    /**
     * The queue for tracker events
     */
    private ObjectQueue<EventReportHolder> queue;

    /**
     * An inter-thread signal to indicate that an event is ready to be sent
     * to the TrackerService server.
     */
    private Event hasEventInQueue;

    /**
     * A signal for now when the network is ready to receive a post.
     */
    private Event connectivityEvent;

    /**
     * The thread that processes events in the EventRunner queue.
     */
    private EventRunner thread;

    /**
     * Set by onDestroy: the runner then ends at its next pass instead of starting the service
     * again.
     */
    private boolean destroyed;

    /**
     * An interface used by this service to communicate with the TrackerService server.
     */
    private EventTrackerNetwork eventTrackerNetwork;

    /**
     * The broadcast intent name that is passed when this service is started by the ConnectivityReceiver
     */
    public static final String INTENT_NETWORK_CONNECTIVITY = "INTENT_NETWORK_CONNECTIVITY";

    /**
     * The Android Connectivity Manager instance.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Enables/Disables the listener for network connectivity events that originate from the ConnectivityReceiver class
     */
    private static void listenListeningForConnectivityEnabled(Context context, boolean enabled)
    {
        // DONT_KILL_APP keeps the app process running while the receiver's enabled state changes,
        // because the runner thread calling this lives in that process.
        int componentEnabledSetting = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName receiver = new ComponentName(context, ConnectivityReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, componentEnabledSetting, PackageManager.DONT_KILL_APP);
        logger.trace("listenListeningForConnectivityEnabled: enabled:  {}", enabled);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The intent is null when the system restarts the sticky service, so only a real start
        // intent can carry the connectivity extra.
        logger.trace("EventTrackerService:onStartCommandReceived, Intent: {}, Flags: {}, StartId: {}",intent, flags, startId);
        if(null != intent) {
            // Handle network connectivity
            Bundle extras = intent.getExtras();
            if (null != extras) {
                Set<String> keys = extras.keySet();
                for (String key: keys) {
                    logger.trace("Received Extra from Intent:  {}",key);
                    // Only the presence of the key counts; its value is never read.
                    if (key.equals(INTENT_NETWORK_CONNECTIVITY)) {
                        logger.trace("Network connectivity reestablished.");
                        // Wakes the runner thread if it is blocked waiting for the network.
                        connectivityEvent.notifyEvent();
                    }
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; unsent items
        // are still in the file queue.
        return START_STICKY;
    }

    /**
     * An item in the event queue: the type of event and, for NOT_UNBIND, the report to post.
     */
    static class EventReportHolder {
        public EventReport eventReport;
        public EventType what;

        @Override
        public String toString() {
            return "EventReportHolder - what: " + what + ", eventReport: " + eventReport;
        }

        @Override
        public boolean equals(Object o) {
            // Two holders are equal when both what and eventReport match, with null matching only
            // null.
            if (!(o instanceof EventReportHolder)) {
                return false;
            }

            EventReportHolder otherHolder = (EventReportHolder) o;
            boolean equals = true;
            equals &= (this.what == null && otherHolder.what == null) || (this.what != null && otherHolder.what != null && otherHolder.what.equals(this.what));
            equals &= (this.eventReport == null && otherHolder.eventReport == null) || (this.eventReport != null && otherHolder.eventReport != null && otherHolder.eventReport.equals(this.eventReport));
            return equals;
        }
    }

    /**
     * Initializes the queue of messages and the event thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        logger.trace("EventTrackerService - Starting");
        // Created before the queue listener is set, because onAdd signals it.
        hasEventInQueue = new Event();

        // Unit tests use the shared mock, which records posts instead of sending them.
        if(Util.isRobolectricUnitTest()) {
            eventTrackerNetwork = MockEventTrackerNetwork.getInstance();
        }
        else {
            eventTrackerNetwork = new EventTrackerNetworkImpl(this);
        }

        hasClients = false;
        connectivityEvent = new Event();
        connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        try {
            // The queue lives in a file under the app's files directory, so items added before a
            // process death are read back by the next onCreate.
            File file = new File(getFilesDir(), EventTrackerService.class.getSimpleName() + ".queue");
            FileObjectQueue.Converter<EventReportHolder> converter = new GsonConverter();
            queue = new FileObjectQueue<>(file, converter);
        } catch (IOException e) {
            logger.error("Error reading queue from file",e);
            // This run's reports are then queued in memory.
            queue = new InMemoryObjectQueue<>();
        }
        queue.setListener(new ObjectQueue.Listener<EventReportHolder>() {
            @Override
            public void onAdd(ObjectQueue<EventReportHolder> queue, EventReportHolder event) {
                // Items added before the thread starts need no signal, because the runner
                // peeks the queue before it first waits.
                if (thread != null && thread.isAlive()){
                    logger.trace("Queue Listener: Message Added to Queue");
                    hasEventInQueue.notifyEvent();
                }
            }

            @Override
            public void onRemove(ObjectQueue<EventReportHolder> queue) {

            }
        });

        // Started after the queue is set up, since the runner reads the queue right away.
        thread = new EventRunner("EventTrackerService Event Handler", queue, hasEventInQueue);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("EventTrackerService - Destroying");
        // A runner still alive ends at its next pass and closes the queue file; else it is closed
        // here. Either way the next instance of the service is the file's only user.
        synchronized (this) {
            destroyed = true;
            if (thread == null) {
                closeQueue();
            }
        }
        hasEventInQueue.notifyEvent();
    }

    /**
     * Closes the queue file; called once the service is destroyed and its runner has ended.
     */
    private void closeQueue() {
        if (queue instanceof FileObjectQueue) {
            ((FileObjectQueue<EventReportHolder>) queue).close();
        }
    }

    /**
     * Notified on the client thread when a service is bound to a client.
     * @param intent The intent passed to bind the service
     * @return A reference to an EventTrackerServiceBinder instance
     * @see EventTrackerServiceBinder
     */
    @Override
    public synchronized IBinder onBind(Intent intent) {
        hasClients = true;
        // The runner ends when it finds no client, which it can do before this first bind.
        if (thread == null) {
            thread = new EventRunner("EventTrackerService Event Handler", queue, hasEventInQueue);
            thread.start();
        }
        logger.trace("EventTrackerService - Binding");
        return eventTrackerServiceBinder;
    }

    /**
     * Notified when all service clients are disconnected from the service. A message is sent to the
     * message queue that the service will stop if it is still running. If this is the last message
     * in the queue and there are no clients bound to the service, then the service will be stopped.
     * @return false, service cannot be rebonded
     */
    @Override
    public boolean onUnbind(Intent intent) {
        logger.trace("EventTrackerService - UnBinding");
        hasClients = false;
        super.onUnbind(intent);

        // This marker wakes the runner, so that once the queue is drained it sees hasClients is
        // false and stops.
        EventReportHolder holder = new EventReportHolder();
        holder.what = EventType.UNBIND;
        queue.add(holder);

        // Returning false means onRebind is not called on a later bind; onBind is called instead.
        return false;
    }

    /**
     * Add an item to the event message queue.
     * @param eventReport A report to be send to the TrackerService server.
     */
    void put(EventReport eventReport) {
        EventReportHolder holder = new EventReportHolder();
        // NOT_UNBIND items are the only ones the runner posts.
        holder.what = EventType.NOT_UNBIND;
        holder.eventReport = eventReport;
        logger.trace("EventTrackerService - Put:  {}",eventReport.toString());
        queue.add(holder);
    }

    /**
     * A Binder instance for this service.
     */
    public class EventTrackerServiceBinder extends Binder {
        EventTrackerService getService() {
            // Return this instance so clients can call its methods
            return EventTrackerService.this;
        }
    }

    /**
     * What type of event this EventReportHolder represents:
     * UNBIND - The service is being unbound
     * NOT_UNBIND - An event report to be posted
     */
    enum EventType {UNBIND, NOT_UNBIND};

    /**
     * The event runner class will will pull 'messages from the front of the EventReport queue
     * and make net network call, handle the UNBIND case and turn off this service.
     */
    private class EventRunner extends Thread {

        private ObjectQueue<EventReportHolder> queue;
        Event hasEventInQueue;

        /**
         * Creates a new runner thread.
         * @param queue A queue of EventReports that is shared by the service, the event thread
         *              and the service thread.
         * @param hasEventInQueue An inter-thread 'event' that indicates if there is work to be
         *                        done by this thread.
         */
        EventRunner(String name, ObjectQueue<EventReportHolder> queue, Event hasEventInQueue) {
            super(name);
            this.queue = queue;
            this.hasEventInQueue = hasEventInQueue;
        }

        @Override
        public void run() {
            // Each pass drains the queue, then either ends the thread or waits for the next add.
            super.run();
            while (true) {
                synchronized (EventTrackerService.this) {
                    if (destroyed) {
                        thread = null;
                        closeQueue();
                        return;
                    }
                }

                // Tell system to start this service if it has been killed.
                Intent intent = new Intent(EventTrackerService.this, EventTrackerService.class);
                // Keeps the service in the started state while there is work; stopSelf below ends
                // it once the queue is empty.
                startService(intent);

                // Ensure that we don't miss messages. Once this event has been signalled it will
                // be reset. Therefore, the objects in the queue will not be missed and the queue's
                // objects will be processes until there are none. Each time an object is added to the
                // queue, the event will be signaled again.
                hasEventInQueue.reset();
                // Peek, not remove: an item stays in the file until it has been handled, so one
                // interrupted by a process death is posted again after restart.
                EventReportHolder holder = queue.peek();
                while (holder != null) {
                    logger.trace("EventRunner::run: Handle Event:  {}",holder.toString());
                    // Nothing is posted for UNBIND; it is removed below and serves only to wake
                    // this loop.
                    if (EventType.UNBIND == holder.what) {
                        logger.trace("EventRunner::run: Handle Event: UNBIND");
                    } else if (EventType.NOT_UNBIND == holder.what) {
                        boolean isRecoverableError = true;
                        // The delay doubles before each retry: 1000, 2000, 4000 ms and so on,
                        // until the cap.
                        int sleepTime = Constants.SLEEP_MINIMUM_IN_MILLISECONDS;
                        // 86,400,000 ms, one day. Capping here also keeps sleepTime * 2 well
                        // inside int range.
                        final int maxSleepTime = Constants.SLEEP_MAXIMUM_IN_MILLISECONDS;
                        try {
                            do {
                                EventTrackerNetwork.PostResult result = EventTrackerNetwork.PostResult.UNRECOVERABLE_ERROR;
                                try {
                                    // Wait for network connectivity if there is none
                                    if (!Util.hasNetworkConnectivity(connectivityManager)) {
                                        // Reset before the listener is enabled, so a broadcast
                                        // arriving after that point leaves the signal set rather
                                        // than being cleared.
                                        connectivityEvent.reset();

                                        // Attempt to listen for a connectivity event
                                        listenListeningForConnectivityEnabled(EventTrackerService.this, true);

                                        // Fix race condition between checking network connectivity and enabling the listener.
                                        if (Util.hasNetworkConnectivity(connectivityManager)) {
                                            logger.trace("EventRunner::run: Race condition check, successful.");
                                            connectivityEvent.notifyEvent();
                                        }
                                        logger.trace("EventRunner::run: No network connectivity. Waiting for connectivity.");
                                        // Blocks until onStartCommand receives the connectivity
                                        // extra or the recheck above finds a network.
                                        connectivityEvent.waitForEvent();
                                    }
                                    else
                                    {
                                        // disable the connectivity listener
                                        listenListeningForConnectivityEnabled(EventTrackerService.this, false);
                                    }
                                    EventReport eventReport = holder.eventReport;
                                    logger.trace("EventRunner::run: Post Event:  {}", eventReport.toString());
                                    // Any exception here, including one from the wait or from a
                                    // null report, counts as unrecoverable and the item is
                                    // dropped.
                                    result = eventTrackerNetwork.postEventReport(eventReport);
                                } catch (Exception e) {
                                    // An exception occurred trying to post the EventReport
                                    result = EventTrackerNetwork.PostResult.UNRECOVERABLE_ERROR;
                                    logger.error("EventRunner::run: Unrecoverable Error! Event dropped.", e);
                                }

                                // Set recoverable error to the proper flag
                                isRecoverableError = result != EventTrackerNetwork.PostResult.SUCCESS && result != EventTrackerNetwork.PostResult.UNRECOVERABLE_ERROR;

                                // Any result other than SUCCESS or UNRECOVERABLE_ERROR is retried,
                                // with no limit on the number of attempts.
                                if (isRecoverableError) {
                                    sleepTime = Math.min(sleepTime * 2, maxSleepTime);
                                    logger.trace("EventRunner::run: Recoverable Error Occurred Retrying in {} milliseconds.",sleepTime);
                                    // An interrupt during this sleep ends the retries, and the
                                    // item is removed like a failed one.
                                    Thread.sleep(sleepTime);
                                }
                            } while (isRecoverableError);
                        } catch (InterruptedException e) {
                            // Couldn't sleep for time between retries
                            logger.error("InterruptedException in EventRunner thread",e);
                        }
                    }
                    // Reached after success, after an unrecoverable error and after an interrupt
                    // alike; only retries keep an item at the head.
                    queue.remove();
                    // get the next message
                    holder = queue.peek();
                }

                // There are no longer any messages in the queue
                stopSelf();
                // hasClients is written by onBind and onUnbind on the main thread.
                synchronized (EventTrackerService.this) {
                    if (!hasClients) {
                        logger.trace("EventRunner::run: All messages processed and no clients. Stopping service.");
                        // Ending run() ends this thread; the next onBind starts a new one.
                        thread = null;
                        if (destroyed) {
                            closeQueue();
                        }
                        return;
                    }
                }
                logger.trace("EventRunner::run: All messages processed going to sleep");
                // Wakes on the next queue add, including the UNBIND marker.
                hasEventInQueue.waitForEvent(); // wait for the next message
            }
        }
    }

    /**
     * @return true if the application is running on a tablet device. This function should not be used
     * to calculate view size. That should be done elsewhere using the proper DisplayMetrics apis.
     */
    public final boolean isTablet() {
        // Read from a resource flag, not computed from the screen.
        return getResources().getBoolean(R.bool.is_tablet);
    }
}
