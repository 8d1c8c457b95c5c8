/*
 * A bound service that follows the login session held by TheKeyImpl, keeps a local ORMLite queue
 * of StoryInfoState rows waiting to upload, and drives a sync adapter that pushes those rows to
 * the measurements API. Login broadcasts and the current default session pass through
 * onUpdateGuid, which sets isLoggedIn, rebuilds or drops gcmApiClient, sets up periodic sync,
 * requests a sync and tells registered listeners. syncStoryInfo, given measurement types and an
 * assignment from getOrCreatePreferredAssignment, walks the queue and uploads measurements, then
 * the story, then its image for each row, recording each finished step in the row. Rows that still
 * need sharing go to ShareStoriesService, and markShared clears those flags and deletes rows that
 * are fully done. The service also gives a one-shot location lookup through the fused location
 * API.
 */
package org.elretia.kololibrary.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.galvedor.android.measurements.model.Assignment;
import com.galvedor.android.measurements.model.Measurement;
import com.galvedor.android.measurements.model.MeasurementType;
import com.galvedor.android.measurements.model.MeasurementValue;
import com.galvedor.android.measurements.model.Ministry;
import com.galvedor.android.measurements.model.PersonalMeasurement;
import com.galvedor.android.measurements.model.Story;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.thekey.android.lib.TheKeyImpl;
import me.thekey.android.lib.content.TheKeyBroadcastReceiver;

import org.ccci.gto.android.common.api.ApiException;
import org.ccci.gto.android.common.api.InvalidSessionApiException;
import org.json.JSONException;
import org.json.JSONObject;
import org.elretia.kololibrary.RestClient;
import org.elretia.kololibrary.gcm.database.GcmContract;
import org.elretia.kololibrary.gcm.database.UserMinistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GcmService extends Service {
    /**
     * A single logger shared by every instance and by the static sync helpers below.
     */
    private static Logger logger = LoggerFactory.getLogger(GcmService.class);

    /* Stuff for Uploading Queue */
    private Dao<StoryInfoState, Integer> queueDao;

    /* Service binding stuff */
    private final IBinder binder = new LocalBinder();

    /**
     * Lets a client bound in the same process reach this service object directly, so all clients
     * share its login state, queue and API client.
     */
    public final class LocalBinder extends Binder {
        public GcmService getService() {
            return GcmService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The same binder instance is returned for every bind request, whatever the intent.
        return binder;
    }

    /* Service management stuff */
    private TheKeyImpl theKey;
    /**
     * Created and registered in onCreate, then unregistered in onDestroy, so it exists for the
     * whole life of the service.
     */
    private LoginBroadcastReceiver receiver;
    private NetWatcher netWatcher;
    /**
     * Filled by addLoginChangeListener and walked whenever the login changes or authentication
     * fails.
     */
    private ArrayList<LoginChangeListener> loginChangeListeners;

    @Override
    public void onCreate() {
        super.onCreate();

        // setup the BroadcastReceiver
        this.receiver = new LoginBroadcastReceiver();
        // Registered with the in-process broadcast manager so that login, session-change and
        // logout events from the key library reach onUpdateGuid.
        this.receiver.registerReceiver(LocalBroadcastManager.getInstance(this));

        // setup NetWatcher
        netWatcher = new NetWatcher();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the service context rather than the local manager, because connectivity
        // changes are system broadcasts.
        registerReceiver(netWatcher, filter);

        // fetch reference to shared instance of TheKeyImpl
        theKey = TheKeyImpl.getInstance(this);

        // Has to exist before the onUpdateGuid call below, because a changed guid calls
        // notifyLoginChangeListeners, which walks this list.
        loginChangeListeners = new ArrayList<LoginChangeListener>();

        // grab the current guid
        onUpdateGuid(theKey.getDefaultSessionGuid());

        // The field is declared near the end of the class and starts out null, so the first
        // onCreate builds a client with only the location API added.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        if (googleApiClient != null) {
            // connect returns before the connection is up; until it is, getBestLocation sees
            // isConnected false and answers with lastLocation.
            googleApiClient.connect();
        }

        try {
            // The queue lives in a private database named story_queue. If an SQLException is
            // thrown here, queueDao can stay null, and the methods that check it for null then
            // skip their work.
            AndroidConnectionSource db = new AndroidConnectionSource(openOrCreateDatabase("story_queue", Context.MODE_PRIVATE, null));
            queueDao = DaoManager.createDao(db, StoryInfoState.class);
            // Create the table if it doesn't exist
            TableUtils.createTableIfNotExists(db, StoryInfoState.class);
        }
        catch (SQLException e) {
            // Failure is only printed, so the service keeps running without a queue.
            e.printStackTrace();
        }
    }

    /**
     * Intent action that makes onStartCommand cancel the share notification and clear every share
     * flag in the queue.
     */
    public static final String ACTION_DEQUEUE_SHARES = "action_dequeue_shares";

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Only the dequeue-shares action cancels the share notification and clears every pending share.
        // Other start requests fall through to the default handling.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_DEQUEUE_SHARES)) {
            // Uses the notification ID owned by ShareStoriesService, so this removes the
            // notification that service posts.
            NotificationManagerCompat.from(this).cancel(ShareStoriesService.NOTIFICATION_ID);
            dequeueAllShares();
        }

        // The superclass return value decides how the system restarts the service after it is
        // killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Undoes the two registrations made in onCreate, so that neither receiver outlives the
        // service.
        receiver.unregisterReceiver(localBroadcastManager);

        unregisterReceiver(netWatcher);

        if (queueDao != null) {
            // Closes the database opened in onCreate through the connection source behind the DAO.
            queueDao.getConnectionSource().closeQuietly();
        }

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        super.onDestroy();
    }



    /**
     * Sends every login event to onUpdateGuid. On logout the guid is read again from the default
     * session, which may be another signed-in session or null.
     */
    public final class LoginBroadcastReceiver extends TheKeyBroadcastReceiver {
        @Override
        protected void onLogin(final String guid) {
            logger.info("Logged into The Key");
            onUpdateGuid(guid);
        }

        @Override
        protected void onChangeDefaultSession(final String guid) {
            logger.info("onChangeDefaultSession");
            onUpdateGuid(guid);
        }

        @Override
        protected void onLogout(final String guid, final boolean forced) {
            logger.info("Logged out of The Key");
            onUpdateGuid(theKey.getDefaultSessionGuid());
        }
    }

    /**
     * Reacts only when the active network is connected. Disconnects and a missing active network
     * are ignored.
     */
    public class NetWatcher extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check if we've just become connected
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                // Starts a sync so that stories queued while offline can go out.
                onNetworkRestart();
            }
        }
    }



    /* GTO API stuff */
    private GcmApiClient gcmApiClient;
    /**
     * Account type used by getSyncAccount to find the account the sync adapter runs under.
     */
    private static String ACCOUNT_TYPE = "kolo.gcm.account";

    /* State info */

    private String guid;
    /**
     * Set from whether guid is non-null in onUpdateGuid, and cleared by logout.
     */
    private boolean isLoggedIn = false;

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Ends the key session for the current guid and wipes the cached ministries. The guid field
     * and gcmApiClient are not changed here.
     */
    public void logout() {
        logger.info("logout()");
        isLoggedIn = false;
        theKey.logout(guid); // get rid of our session

        // A null selection deletes every row under the ministries URI.
        getContentResolver().delete(GcmContract.getMinistriesUri(),
                                    null,
                                    null);

    }

    public GcmApiClient getGcmApi() {
        return gcmApiClient;
    }



    /* GTO login stuff */

    public void onUpdateGuid(String newGuid) {
        // TextUtils.equals counts two nulls as equal. For example, guid null and newGuid null
        // gives false, so starting logged out does not notify anyone. guid null and newGuid "abc"
        // gives true.
        boolean guidChanged = !TextUtils.equals(newGuid, guid);

        // save current guid and login state
        guid = newGuid;
        // Login state is refreshed even when the guid is unchanged, and only the steps below
        // depend on a change.
        this.isLoggedIn = guid != null;

        // only act if the guid has changed
        if (guidChanged) {
            // Do loggedin stuff
            if (guid != null) {
                // With no account of ACCOUNT_TYPE on the device, sync setup is skipped, but the
                // API client is still built and a sync is still requested.
                Account currentAccount = getSyncAccount(this);
                if (currentAccount != null) {
                    String currentAuthority = getSyncAuthority();
                    // Marks the account syncable and turns off sync on data changes. The periodic
                    // sync below runs every SYNC_DAILY_IN_SECONDS, 86400 seconds, which is 24
                    // hours.
                    ContentResolver.setIsSyncable(currentAccount, currentAuthority, 1);
                    ContentResolver.setSyncAutomatically(currentAccount,
                                                         currentAuthority,
                                                         false);
                    Bundle params = new Bundle();
                    ContentResolver.addPeriodicSync(currentAccount,
                                                    currentAuthority,
                                                    params,
                                                    SYNC_DAILY_IN_SECONDS);
                }

                // A new client is bound to the new guid, so calls made after a session change run
                // as the new user.
                gcmApiClient = GcmApiClient.getInstance(this, RestClient.serverUrl("https://measurements.global-registry.org/", "gcm/"), guid);

                // Starts an expedited manual sync right after login, so that anything already
                // queued is sent.
                requestSync();
            } else {
                // With no client, getOrCreatePreferredAssignment returns null and syncStoryInfo
                // returns false without touching the queue.
                gcmApiClient = null;
            }

            // Listeners hear only about real changes; repeated calls with the same guid stay
            // silent.
            notifyLoginChangeListeners();
        }
    }

    /**
     * Requests the sync on a new thread, so NetWatcher.onReceive returns without waiting on the
     * sync request.
     */
    public void onNetworkRestart() {
        new Thread() {
            @Override
            public void run() {
                /* If any stories waiting to be uploaded, force syncAdapter */
                requestSync();
            }
        }.start();
    }

    /**
     * Returns true only when logged in, the queue database opened, and at least one row is queued.
     * A database error counts as nothing pending.
     */
    public final boolean hasUploadTaskPending() {
        if(isLoggedIn() && queueDao != null) {
            try {
                return queueDao.countOf() > 0;
            }
            catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Returns false when there is no active network, and otherwise returns whether that network is
     * connected.
     */
    public final boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null) {
            return false;
        }
        return netInfo.isConnected();
    }



    /* LoginChangeListener stuff */

    public final void addLoginChangeListener(final LoginChangeListener listener) {
        // Nothing checks for duplicates, so a listener added twice is notified twice for each
        // change.
        loginChangeListeners.add(listener);

        // Notify new listener of current state immediately
        listener.onLoginChanged(this.guid);
    }

    public final void removeLoginChangeListener(final LoginChangeListener listener) {
        // Removes only the first occurrence of a listener that was added more than once.
        loginChangeListeners.remove(listener);
    }

    private void notifyLoginChangeListeners() {
        for (final LoginChangeListener listener : loginChangeListeners) {
            // Null entries in the list are skipped rather than called.
            if (listener != null) {
                listener.onLoginChanged(this.guid);
            }
        }
    }

    /**
     * onLoginChanged gets the new guid, or null after logout. onAuthenticationFailure and
     * onAccountNotSetUp are called from the methods of those names at the end of this class.
     */
    public static interface LoginChangeListener {
        public void onLoginChanged(final String guid);
        public void onAuthenticationFailure();
        public void onAccountNotSetUp();
    }



    /* Measurements Uploading Stuff */

    private static final long SYNC_DAILY_IN_SECONDS = 86400;

    /**
     * The insert runs on a new thread and is followed by a sync request. If the queue never
     * opened, nothing is stored and no sync is requested. A failed insert is printed, but the sync
     * is still requested.
     */
    public final void addStoryInfoToQueue(final StoryInfoState storyInfoState) {
        new Thread() {
            @Override
            public void run() {
                if(null != queueDao) {
                    try {
                        queueDao.create(storyInfoState);
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                    }
                    requestSync();
                }
            }
        }.start();
    }

    /* Ministry Stuff */
    public final List<UserMinistry> getCachedMinistries()
    {
        Cursor cursor = null;
        List<UserMinistry> cachedMinistries = null;

        // Null projection, selection and sort order return every column of every cached ministry
        // row.
        cursor = getContentResolver().query(GcmContract.getMinistriesUri(),
                null,
                null,
                null,
                null);

        // The cursor is closed below only after its rows have been copied into plain objects.
        cachedMinistries = getCachedMinistriesFromCursor(cursor);

        if(cursor != null)
        {
            cursor.close();
        }

        return cachedMinistries;
    }

    /**
     * Copies the refId and name of each row into UserMinistry objects. The cursor must be
     * non-null; this method does not close it and leaves it on the last row. For 3 rows it reads
     * rows 0, 1 and 2 and calls moveToNext twice, so it never moves past the end.
     */
    public static List<UserMinistry> getCachedMinistriesFromCursor(Cursor cursor)
    {
        List<UserMinistry> cachedMinistries = new ArrayList<UserMinistry>();
        int numberOfRows = cursor.getCount();

        cursor.moveToFirst();
        for(int row = 0; row < numberOfRows; ++row)
        {
            UserMinistry ministry = new UserMinistry();
            // getColumnIndex returns -1 for a missing column, and then the row is skipped instead
            // of being added half filled.
            int idColumnIndex = cursor.getColumnIndex("refId");
            int nameColumnIndex = cursor.getColumnIndex("name");

            if(idColumnIndex >= 0 && nameColumnIndex >= 0)
            {
                ministry.setId(cursor.getString(idColumnIndex));
                ministry.setName(cursor.getString(nameColumnIndex));
                cachedMinistries.add(ministry);
            }

            if(row < numberOfRows - 1)
                cursor.moveToNext();
        }
        return cachedMinistries;
    }

    /**
     * Fetches all assignments, picks one with getAssignmentsHelper, and replaces the cached
     * ministry with the one picked. When the client or the assignment list is null, it returns
     * null and the cache is left as it was.
     */
    private Assignment getPreferredAssignment(String ppMinsId)
                                    throws InvalidSessionApiException, ApiException
    {
        logger.info("getAssignments() - Start");
        Assignment preferredAssignment = null;

        if (gcmApiClient == null) {
            logger.debug("getAssignments() gcmApiClient == null");
        }
        else
        {
            List<Assignment> assignments = gcmApiClient.getAssignments();

            if(assignments != null)
            {
                // An empty depth prefix leaves the ministry names unchanged.
                preferredAssignment = getAssignmentsHelper(ppMinsId, assignments, "");
                // Saved even when nothing was picked, and in that case the cache ends up empty.
                savePreferedAssignmentToDatabase(preferredAssignment);

                if(preferredAssignment != null)
                {
                    logger.info("Preferred Assignment Found");
                }
                else
                {
                    logger.info("Preferred Assignment Not Found");
                }
            }
        }
        logger.info("getAssignments() - Done");

        return preferredAssignment;
    }

    /**
     * The cache holds at most one ministry. All rows are deleted, then the assignment's ministry
     * id and name are stored under refId and name, the columns that getCachedMinistriesFromCursor
     * reads.
     */
    private void savePreferedAssignmentToDatabase(Assignment preferredAssignment)
    {
        getContentResolver().delete(GcmContract.getMinistriesUri(),
                    null,
                    null);

        if(preferredAssignment != null)
        {
            Ministry assignedMins = preferredAssignment.getMinistry();
            ContentValues contentValues = new ContentValues();

            contentValues.put("refId", assignedMins.getMinistryId());
            contentValues.put("name", assignedMins.getName());

            getContentResolver().insert(GcmContract.getMinistriesUri(), contentValues);
        }
    }

    /**
     * Skips assignments whose role is BLOCKED, FORMER_MEMBER, SELF_ASSIGNED or UNKNOWN. With
     * ppMinsId [B LEADER, a LEADER, A ADMIN] and id "A", both "a" and "A" match ignoring case, and
     * the last one, A ADMIN, is returned. With a null id, B is returned. It returns null when
     * nothing qualifies.
     */
    private Assignment getAssignmentsHelper(String ppMinsId,
                                              List<Assignment> orgAssignmentsList,
                                              String depth)
    {
        Assignment preferredAssignment = null;

        for(int i = 0; i < orgAssignmentsList.size(); i++)
        {
            Assignment currentAssignment = orgAssignmentsList.get(i);
            String currentMinistryId = currentAssignment.getMinistryId();

            Assignment.Role currentAssignmentRole = currentAssignment.getRole();

            if(currentAssignmentRole == Assignment.Role.BLOCKED
                || currentAssignmentRole == Assignment.Role.FORMER_MEMBER
                || currentAssignmentRole == Assignment.Role.SELF_ASSIGNED
                || currentAssignmentRole == Assignment.Role.UNKNOWN)
            {
                continue;
            }

            // Changes the assignment objects in place, adding depth to the front of the name of
            // every eligible assignment, not only the one returned.
            currentAssignment.getMinistry().setName(depth + currentAssignment.getMinistry().getName());

            // Prioritize the returned Assignment from Ministry Preference.
            if (ppMinsId != null && currentMinistryId.equalsIgnoreCase(ppMinsId) )
            {
                logger.info("Preferred Ministry Association Name: {}, Role: {}",
                            currentAssignment.getMinistry().getName(),
                            currentAssignmentRole.toString());
                // There is no break, so a later match replaces an earlier one.
                preferredAssignment = currentAssignment;
            }
            else if(ppMinsId == null && preferredAssignment == null)
            {
                // With no preference, only the first eligible assignment is kept.
                preferredAssignment = currentAssignment;
            }
        }
        return preferredAssignment;
    }

    /**
     * Finds the preferred ministry id, from the stored preference or else the first ministry, and
     * looks for an eligible assignment to it. If there is none, it creates one. It returns null
     * when there is no client or no id, or when every creation attempt returns null.
     */
    public final Assignment getOrCreatePreferredAssignment()
            throws InvalidSessionApiException, ApiException
    {
        logger.info("getPreferredAssignment() - Start");
        Assignment preferredAssignment = null;
        if (gcmApiClient == null) {
            logger.debug("getPreferredAssignment() gcmApiClient == null");
            logger.info("getPreferredAssignment() - Done");
            return null;
        }

        String ppMinsId = getPreferredMinistryId();
        preferredAssignment = getPreferredAssignment(ppMinsId);

        // An empty id is treated like a missing one, so no creation is attempted.
        if (preferredAssignment == null && ppMinsId != null && !ppMinsId.isEmpty())
        {
            logger.trace("Preferred Assignment not Found, creating self Assigned Assignment MinistryId: {}", ppMinsId);
            // add all the roles that can post/upload to the ministryId
            List<Assignment.Role> roles = new ArrayList<Assignment.Role>();
            roles.add(Assignment.Role.ADMIN);
            roles.add(Assignment.Role.LEADER);
            roles.add(Assignment.Role.INHERITED_ADMIN);
            roles.add(Assignment.Role.INHERITED_LEADER);
            roles.add(Assignment.Role.SELF_ASSIGNED);

            // We have ppMinsId, but no assignment, create an assignment for them so they can post,
            // using the first role the server accepts.
            for(Assignment.Role role : roles) {
                // One request per role, in list order. For example, if ADMIN returns null and
                // LEADER returns an assignment, the loop stops at LEADER and caches that
                // assignment.
                preferredAssignment = gcmApiClient.createAssignment(ppMinsId, role, getGuid());

                if(preferredAssignment != null) {
                    logger.trace("Creating Assignment with Role: {}, Assignment: {}", role, preferredAssignment);
                    savePreferedAssignmentToDatabase(preferredAssignment);
                    break;
                }
            }
        }
        logger.info("getPreferredAssignment() - Done");
        return preferredAssignment;
    }

    /**
     * Reads preferred_ministry from the user's preferences and falls back to the id of the first
     * ministry the API lists. After a JSONException, whatever value ppMinsId held at that point is
     * returned.
     */
    private String getPreferredMinistryId() throws ApiException
    {
        JSONObject preferencesJSON = gcmApiClient.getPreferencesJson();

        String ppMinsId = null;
        try
        {
            // A missing or null key means no preference. A null preferences object throws
            // NullPointerException, caught below, and null is then returned.
            ppMinsId = preferencesJSON.isNull("preferred_ministry") ? null : preferencesJSON.getString("preferred_ministry");

            // The user has not set any preference, so just assign them the first ministry to start with.
            if(ppMinsId == null || ppMinsId.isEmpty())
            {
                // The ministry list is fetched only when no preference is set.
                List<Ministry> ministries = gcmApiClient.getMinistries();
                if(ministries != null && !ministries.isEmpty()) {
                    Ministry ministry = ministries.get(0);
                    ppMinsId = ministry.getMinistryId();
                }
            }
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
        return ppMinsId;
    }

    /**
     * Goes through every queued row and runs three steps in order: measurements, story, then
     * image. Each step's flag is saved to the row, so a later run starts at the first unfinished
     * step. A RECOVERABLE_ERROR leaves the flag unset and makes the method return false. Any other
     * non-success result is logged, and the step is marked done anyway. It returns false at once
     * when there is no client.
     */
    public final boolean syncStoryInfo(List<MeasurementType> measurementTypes,
                                    Assignment preferredAssignment)
                                    throws InvalidSessionApiException
    {
        // Becomes false on a recoverable upload error, an ApiException or a JSONException. An
        // SQLException leaves it unchanged.
        boolean sync = true;
        if (gcmApiClient == null) {
            logger.debug("syncStoryInfo gcmApiClient == null");
            return false;
        }

        // Iterate through the database and start uploading to Server
        CloseableWrappedIterable<StoryInfoState> iterableEntities = queueDao.getWrappedIterable();
        List<StoryInfoState> pendingShares = new ArrayList<>();

        try {
            for(StoryInfoState stateRow : iterableEntities) {
                try {
                    // A row is collected for sharing before its uploads start, so a failed upload
                    // does not stop the share.
                    if (stateRow.needsToShareToFacebook() || stateRow.needsToShareToWhatsApp())
                        pendingShares.add(stateRow);

                    GcmApiClient.PostResult result;

                    // Upload Personal Measurements
                    if(!stateRow.areMeasurementsUploaded()) {
                        MeasurementValue []measurement = stateRow.getStoryInfo().getMeasurementValues(getGuid(),
                                measurementTypes,
                                preferredAssignment);

                        // When the story gives no values, the step is marked done without a
                        // request, and the row is written back at the end of this iteration.
                        if (measurement != null && measurement.length > 0) {
                            // Add to the already submitted value if there is one
                            accumulateMeasurements(measurement, preferredAssignment);

                            // The preset means that if updateMeasurements throws, the finally
                            // still marks the step done and saves the row. The exception then
                            // reaches the catch below, where an ApiException sets sync to false.
                            result = GcmApiClient.PostResult.UNRECOVERABLE_ERROR;

                            try {
                                result = gcmApiClient.updateMeasurements(measurement);
                            }
                            finally {
                                // On a recoverable error the flag stays false, so the next sync
                                // retries this row's measurements.
                                if (result == GcmApiClient.PostResult.RECOVERABLE_ERROR) {
                                    sync = false;
                                    logger.error("Measurement upload failed!");
                                } else {
                                    stateRow.setAreMeasurementsUploaded(true);
                                    queueDao.update(stateRow);

                                    if (result != GcmApiClient.PostResult.SUCCESS) {
                                        logger.error("Error uploading measurements: {}", result);
                                    }
                                }
                            }
                        }
                        else {
                            stateRow.setAreMeasurementsUploaded(true);
                        }

                    }

                    // Upload story
                    if (!stateRow.isStoryUploaded()) {
                        Story story = null;
                        // Same preset as the measurement step. If creating the story throws, the
                        // step is recorded as finished with no story id.
                        result = GcmApiClient.PostResult.UNRECOVERABLE_ERROR;

                        try {
                            // preferredAssignment has to be non-null here, because its ministry id
                            // is used to build the story.
                            final Story pendingStory = stateRow.getStoryInfo().getStory(preferredAssignment.getMinistryId());
                            final Pair<Story, GcmApiClient.PostResult> storyResult = gcmApiClient.createStory(pendingStory);
                            story = storyResult.first;
                            result = storyResult.second;
                        } finally {
                            if (result == GcmApiClient.PostResult.RECOVERABLE_ERROR) {
                                sync = false;
                                logger.error("Story upload failed!");
                            } else {
                                stateRow.setIsStoryUploaded(true);
                                // The story id is stored only when the server returned a story,
                                // and the image step needs that id.
                                if (story != null)
                                    stateRow.setUploadedStoryId(story.getId());

                                queueDao.update(stateRow);

                                if (result != GcmApiClient.PostResult.SUCCESS) {
                                    logger.error("Error uploading story: {}", result);
                                }
                            }
                        }
                    }

                    // Upload Image
                    if (!stateRow.isImageUploaded() && stateRow.isStoryUploaded()) {
                        // Runs only once the story step is done, because the image is attached to
                        // the uploaded story's id.
                        File image = stateRow.getStoryInfo().getStory(preferredAssignment.getMinistryId()).getPendingImage();
                        // a story that the server refused has no id to post its image to
                        if( image != null && stateRow.getUploadedStoryId() != -1) {
                            result = GcmApiClient.PostResult.UNRECOVERABLE_ERROR;

                            try {
                                long storyId = stateRow.getUploadedStoryId();
                                final Pair<File, GcmApiClient.PostResult> imageUploadResult = gcmApiClient.storeImage(storyId, image);
                                result = imageUploadResult.second;
                            } finally {
                                if (result == GcmApiClient.PostResult.RECOVERABLE_ERROR) {
                                    sync = false;
                                    logger.error("Image upload failed!");
                                } else {
                                    stateRow.setIsImageUploaded(true);

                                    queueDao.update(stateRow);

                                    if (result != GcmApiClient.PostResult.SUCCESS) {
                                        logger.error("Error uploading story: {}", result);
                                    }
                                }
                            }
                        }
                        else {
                            // nothing to upload, so the image step is done
                            stateRow.setIsImageUploaded(true);
                            queueDao.update(stateRow);
                        }
                    }

                    // Update our local database copy
                    if (stateRow.isSyncComplete()) {
                        // Delete this image from the cache
                        File image = stateRow.getStoryInfo().getStory(preferredAssignment.getMinistryId()).getPendingImage();
                        // The cached image file is removed only once isSyncComplete reports the
                        // row as finished.
                        if (image != null)
                            //noinspection ResultOfMethodCallIgnored
                            image.delete();

                        // A finished row leaves the queue, and an unfinished one is written back
                        // with its current flags.
                        queueDao.delete(stateRow);
                    } else {
                        queueDao.update(stateRow);
                    }
                }
                catch(InvalidSessionApiException e) {
                    // Throws a new InvalidSessionApiException, which ends the loop. The finally
                    // below still closes the iterator, but the collected shares are not passed on.
                    throw new InvalidSessionApiException();
                }
                catch(ApiException e) {
                    // An ApiException affects only this row, and the loop goes on to the next row.
                    logger.error("syncStoryInfo - ApiException", e);
                    sync = false;
                }
                catch(JSONException e) {
                    logger.error("syncStoryInfo - JSONException", e);
                    sync = false;
                }
                catch(SQLException e) {
                    // A database error is logged for this row but does not change the returned
                    // result.
                    logger.error("syncStoryInfo - SQLException", e);
                }
            }
        }
        finally {
            try {
                // Runs on every exit, including the rethrow above, so the cursor is always
                // released.
                iterableEntities.close();
            } catch (SQLException e) {
                logger.error("syncStoryInfo - SQLException closing iterator", e);
            }
        }

        // Shares are handed off only when a row needed one, using the ministry of the same
        // assignment.
        if (!pendingShares.isEmpty())
            share(pendingShares, preferredAssignment.getMinistryId());

        return sync;
    }

    /**
     * Fetches the assignment's existing measurements for the mcc and period of the first value.
     * Each new value whose perm link stub matches gets the old personal value added to it. For
     * example, 3 already on the server plus 2 new gives 5 posted. The caller makes sure the array
     * is not empty.
     */
    private void accumulateMeasurements(MeasurementValue[] measurementValues,
                                        Assignment assignment)
                                        throws ApiException
    {
        // Get the measurements for the day we're working with
        List<Measurement> measurements = gcmApiClient.getMeasurements(assignment.getMinistryId(),
                measurementValues[0].getMcc(),
                measurementValues[0].getPeriod());

        // Check if each item already exists, if it does just add to it on the server
        for(MeasurementValue measurementValue : measurementValues) {
            for(Measurement measurement : measurements) {
                PersonalMeasurement oldPersonalMeasurement = measurement.getPersonalMeasurement();
                if(oldPersonalMeasurement.getPermLinkStub().equals(measurementValue.getPermLinkStub())) {
                    measurementValue.setValue(oldPersonalMeasurement.getValue() + measurementValue.getValue());
                    // Only the first measurement with a matching stub is added.
                    break;
                }
            }
        }
    }

    /**
     * Builds one ShareInfo per row and starts ShareStoriesService with the earliest creation day
     * of the rows, as midnight in milliseconds. For stories created on two different days, the
     * midnight of the earlier day is sent.
     */
    private void share(final List<StoryInfoState> pendingShares, final String ministryId) {
        final ArrayList<ShareInfo> shareInfos = new ArrayList<>(pendingShares.size());
        // get the earliest time one of these stories was created
        long earliestEntryTime = Long.MAX_VALUE;
        for (final StoryInfoState pendingShare : pendingShares) {
            shareInfos.add(new ShareInfo(pendingShare));
            final long millis = pendingShare.getStoryInfo().getStory(ministryId)
                    .getCreated()
                    .toDateTimeAtStartOfDay()
                    .getMillis();
            if (millis < earliestEntryTime)
                earliestEntryTime = millis;
        }

        Intent shareIntent = new Intent(this, ShareStoriesService.class);
        shareIntent.setAction("show_notif_when_appr");
        shareIntent.putExtra("time_of_entry", earliestEntryTime);
        shareIntent.putParcelableArrayListExtra("share_infos", shareInfos);

        startService(shareIntent);
    }

    /* Sync Adapter Stuff */

    public static void requestForcedSync(final Context context) {
        // Manual and expedited extras make the sync run right away instead of waiting for the
        // scheduler. The account passed is null when none of the sync type exists.
        logger.info("Forced Sync Requested!");
        Bundle params = new Bundle();
        params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(getSyncAccount(context),
                                    getSyncAuthority(),
                                    params);
    }

    /**
     * Instance shortcut for requestForcedSync, using this service as the context.
     */
    private void requestSync() {
        logger.info("Sync Requested!");
        requestForcedSync(this);
    }

    /**
     * Retrieve the local Account stored on this device.  Returns {@code null} if no Account exists,
     * or the first one if multiple Accounts are found.
     */

    private static Account getSyncAccount(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);
        Account[] syncAccounts = accountManager.getAccountsByType(getSyncAccountType());
        // Several accounts of the type give the first in the order AccountManager returns them.
        if(syncAccounts != null && syncAccounts.length > 0) {
            return syncAccounts[0];
        }
        else {
            return null;
        }
    }

    private static String getSyncAccountType() {
        return ACCOUNT_TYPE;
    }

    /**
     * The same authority is used for the syncable, automatic and periodic settings and for forced
     * syncs, so every one of them targets the same sync adapter.
     */
    private static String getSyncAuthority() {
        return "org.elretia.koloworld.gcm.provider";
    }

    /* Facebook Integration Stuff */

    private StoryInfoState getStoryInfoStateById(int queueId) {
        // A missing row throws IllegalStateException. A database error returns null, which
        // markShared then ignores.
        try {
            final StoryInfoState ret = queueDao.queryForId(queueId);
            if (ret == null) {
                throw new IllegalStateException("Tried to update shared status of ID " + queueId + ", but no row was found");
            } else {
                return ret;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears both share flags on every queued row, and rows that isSyncComplete then reports as
     * done are deleted.
     */
    private void dequeueAllShares() {
        final List<StoryInfoState> states;
        try {
            // read whole first, so that no row is deleted while an iterator is open over the table
            states = queueDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        for (final StoryInfoState thisState : states)
            markShared(true, true, thisState);
    }

    /**
     * Clears only the flags whose parameter is true, then deletes the row if isSyncComplete
     * reports done, or else saves it.
     */
    public void markShared(final boolean fromFb, final boolean fromWa, final StoryInfoState thisState) {
        // a row that a database error kept from being read is left as it is
        if (thisState == null)
            return;
        try {
            if (fromFb)
                thisState.setNeedsToShareToFacebook(false);
            if (fromWa)
                thisState.setNeedsToShareToWhatsApp(false);
            if (thisState.isSyncComplete()) {
                // Remove it once nothing is left to sync or share
                queueDao.delete(thisState);
            } else {
                queueDao.update(thisState);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the first share flag of the row with this queue id.
     */
    public void markSharedFacebook(final int queueId) {
        markShared(true, false, getStoryInfoStateById(queueId));
    }

    /**
     * Clears only the second share flag of the row with this queue id.
     */
    public void markSharedWhatsApp(final int queueId) {
        markShared(false, true, getStoryInfoStateById(queueId));
    }

    public final void clearQueue() {
        // this clears the queue of stories waiting to be pushed to the server
        new Thread() {
            @Override
            public void run() {
                // Empties the whole queue on a new thread, so this call returns before the table
                // is cleared. It does nothing when the queue never opened or the DAO reports it
                // cannot be updated.
                if(queueDao != null && queueDao.isUpdatable()) {
                    try {
                        TableUtils.clearTable(queueDao.getConnectionSource(), StoryInfoState.class);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    public final String getGuid() {
        // Null while logged out, and set only by onUpdateGuid.
        return this.guid;
    }

    /**
     * Built and connected in onCreate, and disconnected in onDestroy.
     */
    private GoogleApiClient googleApiClient;
    /**
     * The most recent fix received by getBestLocation, null until one arrives, and used as the
     * fallback answer.
     */
    private Location lastLocation;

    public interface GcmLocationCallback {
        void onGetLocation(Location l);
    }

    /**
     * When the client is connected and location is reported available, it registers a listener
     * with a default request and answers with the first fix. Otherwise it answers at once with
     * lastLocation, which can be null.
     */
    public final void getBestLocation(final GcmLocationCallback callback) {
        boolean fallback = true;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);
            if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                LocationRequest locationRequest = LocationRequest.create();
                fallback = false;
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(final Location location) {
                        lastLocation = location;
                        // One time shot
                        callback.onGetLocation(location);
                        // The listener removes itself after the first fix, so each call delivers
                        // at most one location.
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    }
                });
            }
        }
        if (fallback) {
            callback.onGetLocation(lastLocation);
        }
    }

    /**
     * Listeners are told only while still logged in. logout then clears isLoggedIn, so a repeat
     * call for the same failure does not notify them again.
     */
    public final void onAuthenticationFailure() {
        logger.error("The Key login has expired.");
        // tell them if they haven't been told about the login failure already
        if (isLoggedIn) {
            for (final LoginChangeListener listener : loginChangeListeners) {
                listener.onAuthenticationFailure();
            }
        }

        // either way the session is invalid, so log out so we don't continue trying logins and failing
        logout();
    }

    public final void onAccountNotSetUp() {
        // Works like onAuthenticationFailure: listeners are told once while logged in, and logout
        // clears the cached ministries either way.
        logger.error("The user's The Key account is not a member+ in any ministry.");
        // tell them if they haven't been told about the login failure already
        if (isLoggedIn) {
            for (final LoginChangeListener listener : loginChangeListeners) {
                listener.onAccountNotSetUp();
            }
        }

        // either way the session is invalid, so log out so we don't continue trying logins and failing
        logout();
    }
}
