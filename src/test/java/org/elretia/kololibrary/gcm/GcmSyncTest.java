/*
 * Drives the sync path end to end under Robolectric. Each test binds the service, signs an account
 * in, and may queue a story built from a fresh playback row. It then runs a sync on its own thread
 * and checks both the request log the server keeps and what the API client reads back. Before each
 * test, bind stores the service and registers a listener whose failure callbacks append to told,
 * so tests can assert which sign-out path ran. Request counts are taken before and after each
 * action, so the assertions hold however many requests earlier tests left in the log.
 */
package org.elretia.kololibrary.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Pair;

import com.galvedor.android.measurements.model.Measurement;
import com.galvedor.android.measurements.model.MeasurementType;
import com.galvedor.android.measurements.model.Ministry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.thekey.android.lib.TheKeyImpl;

import org.elretia.kololibrary.RestClient;
import org.elretia.kololibrary.gcm.database.GcmContract;
import org.elretia.koloworld.Host;
import org.joda.time.DateTime;
import org.joda.time.YearMonth;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sync: GcmSyncAdapter, through GcmService and GcmApiClient, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmSyncTest {

    private Application app;
    private GcmService gcm;
    /**
     * Failure callbacks in arrival order; synchronized so that appends made off the test thread,
     * such as from the sync thread, are visible to the assertions.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void bind() {
        app = RuntimeEnvironment.getApplication();
        gcm = service(app);
        gcm.addLoginChangeListener(new GcmService.LoginChangeListener() {
            // Login changes are ignored; only the two failure callbacks are recorded.
            public void onLoginChanged(String guid) {
            }

            public void onAuthenticationFailure() {
                told.add("auth");
            }

            public void onAccountNotSetUp() {
                told.add("not set up");
            }
        });
    }

    /** Binds GcmService as the app's activities do. */
    static GcmService service(Context context) {
        // A one-element array lets the anonymous connection hand the service back; the value
        // passed to Host.until stays null until onServiceConnected runs.
        final GcmService[] bound = new GcmService[1];
        context.bindService(new Intent(context, GcmService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to the service's LocalBinder to reach the service instance
                // itself.
                bound[0] = ((GcmService.LocalBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        return Host.until(() -> bound[0]);
    }

    /** Signs the user in through TheKey and waits for GcmService to see it. */
    static void signIn(Context context, GcmService gcm, String name) {
        // The login goes through the key library first and the service learns of it separately, so
        // the wait on isLoggedIn keeps later calls from running against a signed-out service.
        TheKeyImpl.getInstance(context).login(name);
        Host.until(gcm::isLoggedIn);
    }

    /** A story as MakeStoryActivity queues it, from one playback made now. */
    static StoryInfoState story(Context context, String text, boolean photo, List<Pair<String, Integer>> measurements) throws Exception {
        // Inserts a playback row through the content provider as a player would, with zero
        // coordinates and the current time.
        ContentValues values = new ContentValues();
        values.put("title", "JESUS");
        values.put("iconUri", "http://127.0.0.1/files/images/jesus.png");
        values.put("timePresented", DateTime.now().getMillis());
        values.put("refId", "529-jesus");
        values.put("locationLat", 0);
        values.put("locationLng", 0);
        context.getContentResolver().insert(GcmContract.getMinistryEventsUri(), values);
        TrackedPlayback playback;
        // Reads the rows newest first and takes the first as the playback just inserted; a row
        // with a later timestamp would be taken instead.
        try (Cursor cursor = context.getContentResolver().query(GcmContract.getMinistryEventsUri(), null, null, null, "timestamp DESC")) {
            cursor.moveToFirst();
            playback = new TrackedPlayback(cursor);
        }
        KoloStory story = new KoloStory();
        story.setContent(text);
        story.setTitle(text);
        if (photo) {
            // A small file under the app's files directory becomes the story's pending image, so
            // the sync has an image to post after the story.
            File image = new File(context.getFilesDir(), "story.jpg");
            try (FileOutputStream out = new FileOutputStream(image)) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            }
            story.setPendingImage(image);
        }
        StoryInfoState state = new StoryInfoState(new StoryInfo(story, new TrackedPlayback[]{playback}, measurements, Ministry.Mcc.GCM));
        // With no photo, the story is marked as already uploaded, so no image post is owed; with a
        // photo, the flag is false.
        state.setIsImageUploaded(!photo);
        return state;
    }

    /**
     * Starts a sync and blocks until its thread ends, so the assertions see the finished state.
     */
    private void sync() {
        Thread sync = Host.sync();
        Host.until(() -> !sync.isAlive());
    }

    /**
     * A regular expression matched against each logged request, e.g. "POST stories/42/image".
     */
    static final String IMAGES = "POST stories/.+/image";

    /** How many requests the stand-in server was sent that match the pattern. */
    static int count(String request) {
        // Fetches the whole request log from the server named by the kolo.server system property
        // and parses it as a JSON array of strings.
        try (java.io.InputStream in = new java.net.URL(System.getProperty("kolo.server") + "/gcm/requests").openStream()) {
            int count = 0;
            // String.matches needs the whole entry to match, so "POST stories" counts only bare
            // story posts and not "POST stories/7/image".
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonArray()) {
                count += e.getAsString().matches(request) ? 1 : 0;
            }
            return count;
        } catch (java.io.IOException e) {
            // An unreachable log fails the test rather than yielding a count.
            throw new AssertionError(e);
        }
    }

    @Test
    public void syncUploadsTheQueuedStoryWithItsMeasurementsAndImage() throws Exception {
        signIn(app, gcm, "esther");
        // Baselines are taken before queuing, because the log spans every test run against the
        // server.
        int stories = count("POST stories");
        int images = count(IMAGES);
        gcm.addStoryInfoToQueue(story(app, "We showed the film", true,
                Collections.singletonList(Pair.create("win_conversation", 3))));
        // Waits until the queue reports the task, so the sync does not start before the story is
        // in it.
        Host.until(gcm::hasUploadTaskPending);

        sync();

        // One sync empties the queue and posts exactly one story and one image; the value 3 is
        // then read back under its stub for the ministry in the current month.
        assertFalse(gcm.hasUploadTaskPending());
        assertEquals(stories + 1, count("POST stories"));
        assertEquals(images + 1, count(IMAGES));
        List<Measurement> stored = GcmApiClient.getInstance(app, RestClient.serverUrl("", "gcm/"), gcm.getGuid())
                .getMeasurements("m-lagos", Ministry.Mcc.GCM, YearMonth.now());
        assertTrue(stored.stream().anyMatch(m -> m.getPersonalMeasurement().getPermLinkStub().equals("win_conversation")
                && m.getPersonalMeasurement().getValue() == 3));
        assertEquals("Lagos Film Team", gcm.getCachedMinistries().get(0).getName());
    }

    @Test
    public void theAssignmentIsThePreferredMinistryElseTheFirstInRoleOrder() throws Exception {
        // an assignment in the preferred ministry is taken as it is
        signIn(app, gcm, "amina");
        // Taking an existing assignment creates none, so the count stays at its baseline.
        int created = count("POST assignments");
        assertEquals("m-nairobi", gcm.getOrCreatePreferredAssignment().getMinistryId());
        assertEquals(created, count("POST assignments"));
        // Signs out and waits for it, so the next account's sign-in starts from a signed-out
        // service.
        gcm.logout();
        Host.until(() -> !gcm.isLoggedIn());

        // a preference of null means the first ministry, which refuses admin and takes leader
        signIn(app, gcm, "baraka");
        assertEquals("m-lagos", gcm.getOrCreatePreferredAssignment().getMinistryId());
        // Two posts: one for the refused admin attempt and one for the accepted leader role.
        assertEquals(created + 2, count("POST assignments"));
        assertEquals("leader", gcm.getOrCreatePreferredAssignment().getRole().name().toLowerCase());
        // Asking again reuses the assignment already made, so there is no third post.
        assertEquals(created + 2, count("POST assignments"));
    }

    @Test
    public void missingMeasurementTypesAreCreatedOnce() throws Exception {
        signIn(app, gcm, "farida");
        int created = count("POST measurement_types");
        // a story that waits for its share keeps the sync passing until the share is dropped
        StoryInfoState state = story(app, "Tea and a film", false, new ArrayList<Pair<String, Integer>>());
        state.setNeedsToShareToWhatsApp(true);
        gcm.addStoryInfoToQueue(state);
        Host.until(gcm::hasUploadTaskPending);

        // The sync runs on its own thread while the test waits about 1.5 seconds of wall time,
        // giving the sync time to repeat its passes. The share is then dequeued through the
        // service's start command so the story can go and the sync can end.
        Thread sync = Host.sync();
        long second = System.currentTimeMillis() + 1500;
        Host.until(() -> System.currentTimeMillis() > second);
        // onStartCommand is called directly, with flags 0 and start id 1, in the way the system
        // would deliver the action.
        gcm.onStartCommand(new Intent(app, GcmService.class).setAction(GcmService.ACTION_DEQUEUE_SHARES), 0, 1);
        Host.until(() -> !sync.isAlive());

        assertFalse(gcm.hasUploadTaskPending());
        // Three types are created however many passes ran, so no pass created one twice.
        assertEquals(created + 3, count("POST measurement_types"));
        // each is filed in the section that its stub names
        for (MeasurementType type : GcmApiClient.getInstance(app, RestClient.serverUrl("", "gcm/"), gcm.getGuid())
                .getMeasurementTypes(gcm.getOrCreatePreferredAssignment().getMinistryId())) {
            // E.g. a stub "win_conversation" must be filed in section "win".
            assertEquals(type.getPermLinkStub().split("_")[0], type.toJson().getString("section"));
        }
    }

    @Test
    public void aCancelledSyncStopsRetrying() throws Exception {
        signIn(app, gcm, "esther");
        // a story that waits for its share keeps the sync retrying
        StoryInfoState state = story(app, "Songs after the film", false, new ArrayList<Pair<String, Integer>>());
        state.setNeedsToShareToWhatsApp(true);
        gcm.addStoryInfoToQueue(state);
        Host.until(gcm::hasUploadTaskPending);
        // Baseline of type reads before the sync starts.
        int reads = count("GET measurement_types");

        Thread sync = Host.sync();
        // At least two further reads mean the sync has retried at least once before it is
        // cancelled.
        Host.until(() -> count("GET measurement_types") > reads + 1);
        // the sync manager cancels a sync by interrupting its thread
        sync.interrupt();
        Host.until(() -> !sync.isAlive());
        // The story still waits for its share, so after cancellation the task stays pending.
        assertTrue(gcm.hasUploadTaskPending());
    }

    @Test
    public void aRevokedSessionSignsOut() {
        signIn(app, gcm, "dora");
        // The session is rejected during the sync: exactly one auth callback arrives and the
        // service ends signed out.
        sync();
        assertEquals(Collections.singletonList("auth"), told);
        assertFalse(gcm.isLoggedIn());
    }

    @Test
    public void anAccountInNoMinistryIsNotSetUp() {
        signIn(app, gcm, "chidi");
        // An account with no ministry gives exactly one not-set-up callback and a signed-out
        // service.
        sync();
        assertEquals(Collections.singletonList("not set up"), told);
        assertFalse(gcm.isLoggedIn());
    }
}
