/*
 * Checks the 3GP copy of a video end to end: downloading it from the details dialog, sharing the
 * file through a chooser, reporting the share and deleting the file. A DownloadService built in
 * setUp is handed the app's start requests on every pass of the local until wrapper, so downloads
 * run without a real service start. The second test calls ThreeGPUtils.share directly for a video
 * that has no downloaded copy.
 */
package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.gartatix.common.download.DownloadStatus;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import org.dratevan.eventtracker.MockEventTrackerNetwork;
import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.koloworld.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shareable 3GP copy of a video, from its details: downloaded, shared with ACTION_SEND as
 * video/3gpp, and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareableVideoTest {

    Application app;
    DownloadService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @Test
    public void theShareable3gpIsDownloadedSharedAndDeleted() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        DownloadTest.openDetails(main, "JESUS");
        main.findViewById(R.id.button_3gp).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_download).performClick();
        // false becomes null, so the wait ends only when the share button is shown, which marks
        // the download as done.
        until(() -> dialog.findViewById(R.id.button_share).isShown() ? true : null);
        Host.show(main, "shareable-1-downloaded");
        // The 3GP copy is stored under the video's ref id with a _3GP suffix.
        DBContent.KoloMediaAndDownloadInfoAndFilename record = DBContent.getInstance().getDownloadByRefId(app, "529-jesus_3GP");
        assertEquals(KoloMedia.TYPE_VIDEO, record.mediaType);
        File file = new File(GlobalResources.getDownloadPath(app), record.filename);
        assertEquals(1310720, file.length());

        List<?> reports = MockEventTrackerNetwork.getInstance().getPostedEventReports();
        // Cleared so that the later match can only come from the share action.
        reports.clear();
        dialog.findViewById(R.id.button_share).performClick();
        Intent chooser = until(() -> shadowOf(app).getNextStartedActivity());
        // The started activity is a chooser; the ACTION_SEND it wraps is carried in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/3gpp", send.getType());
        // The shared stream is matched to the downloaded file by length.
        assertEquals(file.length(), new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());
        // recorded as a share, not as a play
        until(() -> reports.stream().anyMatch(r -> r.toString().contains("shareMethod=Bluetooth 3GP")) ? true : null);

        main.findViewById(R.id.button_3gp).performClick();
        // The same button reopens the dialog, which now offers delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        assertFalse(file.exists());
        // Deleting returns the status to not queued, so the copy can be downloaded again.
        assertEquals(DownloadStatus.STATUS_NOT_QUEUED, DBContent.getInstance().getDownloadStatusByRefId(app, "529-jesus_3GP"));
    }

    @Test
    public void sharingWithNoDownloadedCopyOffersNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KoloMedia video = new KoloMedia();
        video.id = "529-jesus";
        video.name = "JESUS";
        video.languageName = "English";
        ThreeGPUtils.share(activity, video);
        // Passes once a dialog has been shown and then closed; no share intent follows.
        until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing() ? true : null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Runs the host, handing the download service what the app starts for it, until the supplier gives a value. */
    <T> T until(Supplier<T> supplier) {
        return Host.until(() -> {
            Host.deliver(service);
            return supplier.get();
        });
    }
}
