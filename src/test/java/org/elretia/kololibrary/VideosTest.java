/*
 * Exercises the video list and what follows from it: the titles per language, spokes and groups,
 * the details screen, authorization files, and playback with its report. Most tests start with
 * openList, which starts KoloMainActivity and pushes a VideoListFragment with the language and an
 * optional spoke as arguments. listOnTop then waits until that fragment's list has items and
 * laid-out rows. play runs the VideoActivity the app started on the Robolectric clock and returns
 * the single event report it posts. Offline cases remove the active network and restore it in a
 * finally block.
 */
package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.dratevan.eventtracker.MockEventTrackerNetwork;
import org.elretia.kololibrary.authorization.KoloAuthorization;
import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.koloworld.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.gartatix.common.download.DownloadStatus;

/**
 * Videos: the list of a language, a dynamic spoke or a group, authorization files, the details
 * screen, and playback with its play report.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen opened by the latest openList; listOnTop and the tests read from it.
     */
    private KoloMainActivity main;

    @Before
    public void setUp() {
        // Reports left by an earlier test would break play's check that exactly one report is
        // posted.
        MockEventTrackerNetwork.getInstance().clearPostedEventReports();
    }

    // ---- the jobs ----

    @Test
    public void filmListShowsTheLanguagesTitles() {
        ListView list = openList(language(529, "English"), null);
        assertEquals("[JESUS, Life of Jesus, Magdalena]", names(list).toString());
        assertEquals("127 min", text(list, 0, R.id.film_length));
    }

    @Test
    public void offlineTheFilmListIsBuiltFromTheDownloads() {
        DBContent.getInstance().saveDownload(app, "JESUS", "English", "529-jesus", null,
                System.getProperty("kolo.server") + "/files/video/529-jesus.mp4", KoloMedia.TYPE_VIDEO);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the list is built from saved downloads, so only the one saved
        // title appears.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            assertEquals("[JESUS]", names(openList(language(529, "English"), null)).toString());
        } finally {
            // Restored in finally and then rechecked, so the app's connectivity state matches the
            // network again even when the assertion fails.
            shadowOf(cm).setActiveNetworkInfo(network);
            GlobalResources.checkForNetworkConnectivity(app);
        }
    }

    @Test
    public void dynamicSpokeListsItsTitlesAndHidesOtherAuthorizationTypes() {
        Spoke kids = new Spoke("Bible Stories for Children", -1, true, 0, System.getProperty("kolo.server") + "/spoke/kids/");
        ListView list = openList(language(529, "English"), kids);
        assertEquals("[Noah and the Flood, David and Goliath]", names(list).toString());
    }

    @Test
    public void groupDetailsListItsClips() {
        ListView list = openList(language(529, "English"), null);
        // Row 1 of the English list is a group, and clicking it opens its details with a clip
        // count.
        list.getChildAt(1).performClick();
        TextView count = Host.until(() -> (TextView) main.findViewById(R.id.text_n_clips));
        assertEquals("3", count.getText().toString());
        main.findViewById(R.id.clips_layout).performClick();
        // The clips open in a new VideoListFragment on top, which listOnTop waits for.
        ListView clips = listOnTop();
        assertEquals("[The Birth of Jesus, Jesus Calls His Disciples, The Resurrection]", names(clips).toString());
    }

    @Test
    public void importingAnAuthorizationFileUnlocksItsTitle() {
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse(System.getProperty("kolo.server") + "/files/authorizations/kolo-demo-key.koloauth"));
        // Resolves the activity that handles the VIEW intent for this URL and targets it, as
        // opening the file from outside would.
        view.setComponent(app.getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
        Activity importer = Host.start(view);
        // A successful import starts the main screen and finishes the importer.
        Intent next = Host.until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(KoloMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(importer.isFinishing());
        assertTrue(DBContent.getInstance().getAuthorizationKeys(app).contains("kolo-demo-key"));

        ListView list = openList(language(529, "English"), null);
        // The stored key unlocks a title that then shows in the list.
        assertTrue(names(list).contains("My Last Day"));
    }

    @Test
    public void videoDetailsShowPlayAddToPlaylistAndDownload() {
        ListView list = openList(language(529, "English"), null);
        list.getChildAt(0).performClick();
        TextView name = Host.until(() -> (TextView) main.findViewById(R.id.video_name));
        assertEquals("JESUS", name.getText().toString());
        assertEquals("English", ((TextView) main.findViewById(R.id.film_language)).getText().toString());
        ImageView still = (ImageView) main.findViewById(R.id.video_still);
        // The still image loads asynchronously, so the test waits for its drawable.
        Host.until(() -> still.getDrawable() != null);

        main.findViewById(R.id.video_still_layout).performClick();
        Dialog choice = Host.until(ShadowDialog::getLatestDialog);
        assertTrue(choice.findViewById(R.id.button_stream).isShown());
        choice.dismiss();

        main.findViewById(R.id.button_add_to_playlist).performClick();
        Intent picker = Host.until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(PlaylistPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker receives the chosen media as the kolo_media parcelable.
        assertEquals("529-jesus", ((KoloMedia) picker.getParcelableExtra("kolo_media")).id);

        main.findViewById(R.id.button_download).performClick();
        // Downloading asks first on a metered network, and confirm answers yes.
        confirm();
        // The queue request is found by its queue_download extra among the services the app
        // started.
        Intent queued = Host.until(() -> startedService("queue_download"));
        assertEquals("529-jesus", queued.getStringExtra("ref_id"));
    }

    @Test
    public void playingStreamsTheVideoAndDeliversItsPlayReport() {
        ListView list = openList(language(529, "English"), null);
        list.getChildAt(0).findViewById(R.id.play_button).performClick();
        Host.until(ShadowDialog::getLatestDialog).findViewById(R.id.button_stream).performClick();
        confirm();
        // 80 s of a 7620000 ms video, which is 127 min, is about 1%, so the over-75% flag must be
        // false.
        String report = play(80, 7620000);
        assertTrue(report, report.contains("refId=529-jesus"));
        assertTrue(report, report.contains("apiSessionId=s-529-jesus"));
        assertTrue(report, report.contains("isStreaming=true"));
        assertTrue(report, report.contains("mediaViewTimeInSeconds=80.0"));
        assertTrue(report, report.contains("mediaEngagementOver75Percent=false"));
    }

    // ---- the rules ----

    @Test
    public void aDownloadedVideoPlaysItsFileAndReportsItsRefIdAndTheOver75Flag() {
        DBContent db = DBContent.getInstance();
        db.saveDownload(app, "JESUS", "English", "529-jesus", null,
                System.getProperty("kolo.server") + "/files/video/529-jesus.mp4", "s-529-jesus", 0, 2);
        db.setDownloadStatusByRefId(app, "529-jesus", DownloadStatus.STATUS_FULLY_DOWNLOADED);
        ListView list = openList(language(529, "English"), null);
        list.getChildAt(0).findViewById(R.id.play_button).performClick();
        // 80 s of a 100000 ms video, which is 100 s, is 80%, above 75%, so the flag is true, and
        // the saved file plays instead of a stream.
        String report = play(80, 100000);
        assertTrue(report, report.contains("refId=529-jesus"));
        assertTrue(report, report.contains("isStreaming=false"));
        assertTrue(report, report.contains("mediaEngagementOver75Percent=true"));
    }

    @Test
    public void offlineADownloadedVideoWithNoURLPlaysItsFile() {
        DBContent db = DBContent.getInstance();
        db.saveDownload(app, "JESUS", "English", "529-jesus", null,
                System.getProperty("kolo.server") + "/files/video/529-jesus.mp4", KoloMedia.TYPE_VIDEO);
        db.setDownloadStatusByRefId(app, "529-jesus", DownloadStatus.STATUS_FULLY_DOWNLOADED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            // the list built from the downloads carries no URLs
            openList(language(529, "English"), null).getChildAt(0).findViewById(R.id.play_button).performClick();
            Intent player = Host.until(() -> shadowOf(app).getNextStartedActivity());
            // With no URL, the player gets the file path built from the download folder and the
            // ref id's file name.
            assertEquals(GlobalResources.getDownloadPath(app) + "529-jesus.mp4", player.getStringExtra("local_file_path"));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
            GlobalResources.checkForNetworkConnectivity(app);
        }
    }

    @Test
    public void aTitleMissingInTheChosenLanguageOffersItsOtherLanguages() {
        KoloLanguage hausa = language(1106, "Hausa");
        // Hausa's language id 1106 prefixes its ref ids, as 529 does for English.
        ListView list = openList(hausa, null);
        // Magdalena has no Hausa version: the fallback languages that have it are offered.
        list.getChildAt(2).findViewById(R.id.play_button).performClick();
        AlertDialog offer = Host.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only a list dialog with entries is accepted, so an earlier plain dialog does not end
            // the wait.
            return d != null && d.getListView() != null && d.getListView().getCount() > 0 ? d : null;
        });
        assertEquals(1, offer.getListView().getCount());
        assertEquals("English", offer.getListView().getItemAtPosition(0).toString());
        offer.dismiss();
        // JESUS has one: it plays in Hausa without asking.
        list.getChildAt(0).findViewById(R.id.play_button).performClick();
        // Waits for a new dialog holding a stream button, which is the play choice rather than the
        // language offer.
        Host.until(() -> ShadowDialog.getLatestDialog() != offer
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_stream) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_stream).performClick();
        confirm();
        Intent player = Host.until(() -> shadowOf(app).getNextStartedActivity());
        // The ref id carries the Hausa language id, showing that the Hausa version plays.
        assertEquals("1106-jesus", player.getStringExtra("ref_id"));
    }

    @Test
    public void authorizationsAreKeptByKeyAndAFileThatCannotBeReadGivesItsError() {
        DBContent.getInstance().saveAuthorization(app, KoloAuthorization.fromJson("{\"name\":\"A\",\"key\":\"a\"}"));
        DBContent.getInstance().saveAuthorization(app, KoloAuthorization.fromJson("{\"name\":\"B\",\"key\":\"b\"}"));
        // Two authorizations with different keys are both kept.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), DBContent.getInstance().getAuthorizationKeys(app));
        // Saving must not log a database update error under the Kolo tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kolo")) {
            assertFalse(item.msg, item.msg.startsWith("Error updated database"));
        }

        Intent bad = new Intent(Intent.ACTION_VIEW,
                Uri.parse(System.getProperty("kolo.server") + "/files/authorizations/no-such-key.koloauth"));
        bad.setClassName(app, "org.elretia.kololibrary.authorization.AuthorizationActivity");
        Activity importer = Host.start(bad);
        Host.until(importer::isFinishing);
        assertEquals("Couldn't read the authorization file.", ShadowToast.getTextOfLatestToast());
        // The failed import adds no key.
        assertEquals(2, DBContent.getInstance().getAuthorizationKeys(app).size());

        Activity plain = Host.start(new Intent().setClassName(app, "org.elretia.kololibrary.authorization.AuthorizationActivity"));
        // Started with no data, the importer finishes at once.
        assertTrue(plain.isFinishing());
    }

    // ---- helpers ----

    private static KoloLanguage language(int id, String name) {
        KoloLanguage language = new KoloLanguage(id);
        language.name = name;
        return language;
    }

    /** Opens the video list as the media types screen pushes it: the film spoke, or a dynamic spoke. */
    private ListView openList(KoloLanguage language, Spoke spoke) {
        main = (KoloMainActivity) Host.start(new Intent(app, KoloMainActivity.class));
        // As the media types screen does before it opens the list.
        GlobalResources.checkForNetworkConnectivity(main);
        Bundle args = new Bundle();
        // hardcoded_spoke marks the film spoke when no dynamic spoke is given, and the parcelable
        // spoke is then null.
        args.putBoolean("hardcoded_spoke", spoke == null);
        args.putParcelable("dynamic_spoke", spoke);
        args.putParcelable("selected_language", language);
        main.pushFragment((BaseFragment) Fragment.instantiate(main, VideoListFragment.class.getName(), args));
        return listOnTop();
    }

    private ListView listOnTop() {
        return Host.until(() -> {
            Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            ListView list = top instanceof VideoListFragment && top.getView() != null
                    ? (ListView) top.getView().findViewById(R.id.jesus_film_list) : null;
            // getCount alone is not enough: tests click rows via getChildAt, which needs laid-out
            // child views.
            return list != null && list.getCount() > 0 && list.getChildCount() > 0 ? list : null;
        });
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is expected to be a KoloMedia, and the cast fails otherwise.
            names.add(((KoloMedia) list.getItemAtPosition(i)).name);
        }
        return names;
    }

    private static String text(ListView list, int row, int id) {
        // row indexes the visible child views, not adapter positions.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Answers yes to the alert that asks before using data on a metered network. */
    private static void confirm() {
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Intent startedService(String extra) {
        Intent intent;
        // Drains the started-service queue and discards intents without the extra; null lets a
        // Host.until wait try again.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra(extra)) {
                return intent;
            }
        }
        return null;
    }

    /** Brings up the player the app started, plays for the seconds given of a video of that length, closes it and returns its play report. */
    private String play(int seconds, int lengthMs) {
        Intent intent = Host.until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        CustomVideoView video = (CustomVideoView) player.get().findViewById(R.id.video_view);
        // The video view gets the given length and is told it is prepared, which starts playback.
        shadowOf(video).setDuration(lengthMs);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        // The watched time comes from advancing the system clock, not from real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        player.pause().stop().destroy();
        List<?> posted = MockEventTrackerNetwork.getInstance().getPostedEventReports();
        Host.until(() -> !posted.isEmpty());
        // Exactly one report per play; the clearing in setUp keeps reports from earlier tests out.
        assertEquals(1, posted.size());
        return posted.get(0).toString();
    }
}
