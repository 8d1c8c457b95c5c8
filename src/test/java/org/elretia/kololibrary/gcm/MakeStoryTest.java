/*
 * Walks the story wizard under Robolectric the way a user does. wizard starts the activity for one
 * newly recorded playback, and pickFromGallery or the camera path supplies a photo. The groups and
 * measurements screens take input, and finish hands the Finish screen's result back to the wizard,
 * which queues the story. Helpers from GcmSyncTest bind the service, sign in and count server
 * requests, so each test can sync and compare counts before and after. MediaScanner is registered
 * under the media store authority so the camera test can resolve its output file.
 */
package org.elretia.kololibrary.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galvedor.android.measurements.model.Measurement;
import com.galvedor.android.measurements.model.Ministry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.elretia.kololibrary.KoloMainActivity;
import org.elretia.kololibrary.R;
import org.elretia.kololibrary.RestClient;
import org.elretia.kololibrary.SignInTest;
import org.elretia.kololibrary.gcm.database.GcmContract;
import org.elretia.koloworld.Host;
import org.joda.time.YearMonth;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;

/**
 * The make-story wizard: Info (description, photo, share choices), measurement groups then
 * measurements or "story only", Finish, and the story is queued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MakeStoryTest {

    /** A photo of ordinary size, as a gallery or camera gives one. */
    static byte[] photo() {
        // A blank 1600 by 1200 bitmap encoded as JPEG at quality 90. Decoded at 4 bytes a pixel it
        // is 7,680,000 bytes, so a decoded copy kept in saved state would break the 1 MB limit
        // tested below.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Picks the photo from the gallery, as the user does: the chooser answers with its content Uri. */
    static void pickFromGallery(Activity story) {
        Application app = RuntimeEnvironment.getApplication();
        // The content Uri the chooser returns; its bytes are registered with the shadow resolver
        // so the wizard can open it.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo()));
        story.findViewById(R.id.make_story_info_add_photo_gallery).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The gallery button starts a chooser that wraps an ACTION_GET_CONTENT intent, so the
        // assertion checks the wrapped intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picked Uri is delivered to the activity as the chooser's result.
        shadowOf(story).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        Host.until(() -> story.findViewById(R.id.make_story_info_photo_holder).isShown());
    }

    /** The wizard as Recent activity's "Make" opens it, for a playback just made. */
    static Activity wizard(Context context) {
        // Records a playback, then reads the rows newest first to build the TrackedPlayback for
        // it.
        RecentActivityTest.played(context, "529-jesus", "JESUS");
        ArrayList<TrackedPlayback> playbacks = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(GcmContract.getMinistryEventsUri(), null, null, null, "timestamp DESC")) {
            cursor.moveToFirst();
            playbacks.add(new TrackedPlayback(cursor));
        }
        // The playbacks go in as a parcelable list under TRACKED_PLAYBACKS.
        return Host.start(new Intent(context, MakeStoryActivity.class).putParcelableArrayListExtra("TRACKED_PLAYBACKS", playbacks));
    }

    /** Taps Finish's button and hands its result back to the wizard, which queues the story and closes. */
    static void finish(Activity finish, Activity story) {
        // Finish's result goes back to the wizard, and the wait on isFinishing confirms that the
        // wizard took it and closed.
        finish.findViewById(R.id.make_story_finish_next).performClick();
        Host.result(story, finish);
        Host.until(story::isFinishing);
    }

    @Test
    public void aStoryIsMadeFromRecentActivityAndQueued() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        RecentActivityTest.played(main, "529-jesus", "JESUS");
        RecentActivityTest.played(main, "529-magdalena", "Magdalena");
        // zawadi's ministry takes no stories
        RecyclerView list = RecentActivityTest.recentActivity(main, "zawadi");
        // Newest first puts the older playback second, and that is the row tapped.
        Host.until(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        Host.until(() -> true);
        // Make on the action sheet opens the wizard for the selected playback.
        main.findViewById(R.id.tracked_playback_recents_action_sheet_make).performClick();

        Activity story = Host.follow();
        // The Info screen counts the single selected playback.
        assertTrue(Host.show(story, "make-story-info").contains("1 item"));
        ((EditText) story.findViewById(R.id.make_story_info_description)).setText("We showed JESUS in the market");
        pickFromGallery(story);
        story.findViewById(R.id.make_story_info_next).performClick();
        Host.until(() -> true);
        ((ViewGroup) story.findViewById(R.id.measurement_groups_holder)).getChildAt(0).performClick();
        Host.until(() -> true);
        // Amounts 40 and 3 go into the first two measurements of the group.
        ViewGroup measurements = story.findViewById(R.id.make_story_measurements_holder);
        ((EditText) measurements.getChildAt(0).findViewById(R.id.measurement_item_amount)).setText("40");
        ((EditText) measurements.getChildAt(1).findViewById(R.id.measurement_item_amount)).setText("3");
        story.findViewById(R.id.make_story_measurements_submit).performClick();
        finish(Host.follow(), story);

        // The service is bound only now, to watch the queue the wizard filled.
        GcmService gcm = GcmSyncTest.service(main);
        Host.until(gcm::hasUploadTaskPending);
        // the story is made: its playback's row goes, the other stays
        Host.result(main, story);
        assertEquals(List.of("Magdalena"), RecentActivityTest.titles(list));

        int stories = GcmSyncTest.count("POST stories");
        int images = GcmSyncTest.count(GcmSyncTest.IMAGES);
        Thread sync = Host.sync();
        Host.until(() -> !sync.isAlive());
        assertFalse(gcm.hasUploadTaskPending());
        // The story is still posted exactly once.
        assertEquals(stories + 1, GcmSyncTest.count("POST stories"));
        // the server refused the story: its photo is not posted to story -1
        assertEquals(images, GcmSyncTest.count(GcmSyncTest.IMAGES));
        // The measurements are stored although the story was refused: the value 3 under
        // win_indivdecision, for the ministry, this month.
        List<Measurement> stored = GcmApiClient.getInstance(main, RestClient.serverUrl("", "gcm/"), gcm.getGuid())
                .getMeasurements("m-nairobi", Ministry.Mcc.GCM, YearMonth.now());
        assertTrue(stored.stream().anyMatch(m -> m.getPersonalMeasurement().getPermLinkStub().equals("win_indivdecision")
                && m.getPersonalMeasurement().getValue() == 3));
    }

    @Test
    public void theScreenWithAPhotoIsSavedWithinOneTransactionAndRestoredWithItsPreview() {
        Activity story = wizard(RuntimeEnvironment.getApplication());
        pickFromGallery(story);
        // Android hands the state saved on rotation or in the background to the system in one
        // Binder transaction, which fails over 1 MB
        Bundle saved = new Bundle();
        // Saves state as the system would and parcels the bundle to measure it; 1 << 20 is
        // 1,048,576 bytes.
        new Instrumentation().callActivityOnSaveInstanceState(story, saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() < 1 << 20);
        parcel.recycle();

        // Rebuilds the activity from the same intent and the saved bundle, so the preview must
        // reappear from saved state alone.
        Activity again = Robolectric.buildActivity(MakeStoryActivity.class, story.getIntent()).setup(saved).get();
        Host.until(() -> again.findViewById(R.id.make_story_info_photo_holder).isShown());
    }

    /** The device's media scanner, which Android asks to scan a camera intent's output file: it keeps the file's own Uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Only call does work; every other method returns null, zero or true, so the provider
         * holds no rows.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPhotoRemovedAfterNextAndBackIsNotUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers MediaScanner under the media store authority before the wizard starts.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        // Reports a camera feature so the wizard's camera path can run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        GcmService gcm = GcmSyncTest.service(app);
        GcmSyncTest.signIn(app, gcm, "kofi");
        Activity story = wizard(app);
        ((EditText) story.findViewById(R.id.make_story_info_description)).setText("A film at the well");
        // the camera writes its photo where the wizard asked
        story.findViewById(R.id.make_story_info_add_photo_camera).performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        // Writes a photo at the path the wizard passed as EXTRA_OUTPUT, creating its folders
        // first, then answers RESULT_OK with no data, since the file itself carries the photo.
        File taken = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        taken.getParentFile().mkdirs();
        Files.write(taken.toPath(), photo());
        shadowOf(story).receiveResult(camera, Activity.RESULT_OK, null);
        Host.until(() -> story.findViewById(R.id.make_story_info_photo_holder).isShown());

        // Next, then Back, returns to Info, where the photo is removed after Next has already been
        // pressed once with it attached.
        story.findViewById(R.id.make_story_info_next).performClick();
        Host.until(() -> true);
        story.onBackPressed();
        Host.until(() -> true);
        story.findViewById(R.id.make_story_info_photo_remove).performClick();
        story.findViewById(R.id.make_story_info_next).performClick();
        Host.until(() -> true);
        ViewGroup groups = story.findViewById(R.id.measurement_groups_holder);
        // The last group is the story-only choice, which skips the measurements screen.
        groups.getChildAt(groups.getChildCount() - 1).performClick(); // story only
        finish(Host.follow(), story);

        Host.until(gcm::hasUploadTaskPending);
        int stories = GcmSyncTest.count("POST stories");
        int images = GcmSyncTest.count(GcmSyncTest.IMAGES);
        Thread sync = Host.sync();
        Host.until(() -> !sync.isAlive());
        assertFalse(gcm.hasUploadTaskPending());
        assertEquals(stories + 1, GcmSyncTest.count("POST stories"));
        // One story post and no image post: the removed photo stays out of the upload.
        assertEquals(images, GcmSyncTest.count(GcmSyncTest.IMAGES));
    }
}
