package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartatix.common.download.DownloadClient;
import com.gartatix.common.download.DownloadStatus;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.elretia.kololibrary.configuration.KoloLanguage;
import org.elretia.koloworld.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Downloading a video from its details: DownloadService queues it and DownloadClient fetches it in
 * ranges from the stand-in; the details screen, the download bar and a notification follow it;
 * pause and resume, cancel, delete; then the rules of the queue and the client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadTest {

    static final long MP4_SIZE = 3407872;
    static final String JESUS_FILE = "529-jesus.mp4?apiSessionId=s-529-jesus";

    Application app;
    DownloadService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    /**
     * Lets the service's own background work end within the test, as the end of its process ends
     * it on a device: its queue checks, each a second after one that saw a download running, would
     * otherwise cancel the next test's download notification.
     */
    @After
    public void tearDown() {
        Host.until(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getName().startsWith("Timer-")
                && t.getKey().getState() == Thread.State.TIMED_WAITING || Arrays.toString(t.getValue()).contains("DownloadService.updateQueue")));
    }

    @Test
    public void downloadingAVideoFromItsDetails() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        openDetails(main, "JESUS");
        File file = download(main);
        held(file, () -> {
            until(() -> main.findViewById(R.id.download_bar_progress_holder).isShown());
            assertTrue(main.findViewById(R.id.button_cancel).isShown());
            assertEquals("JESUS", ((TextView) main.findViewById(R.id.download_bar_text)).getText().toString());
            assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
            // a second item, the shareable copy, waits for the first
            main.findViewById(R.id.button_3gp).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.button_download).performClick();
            until(() -> dialog.findViewById(R.id.button_cancel_download).isShown());
            assertEquals(DownloadStatus.STATUS_QUEUED, DBContent.getInstance().getDownloadStatusByRefId(app, "529-jesus_3GP"));
            dialog.dismiss();
            Host.show(main, "download-1-downloading");
        });
        until(() -> main.findViewById(R.id.button_delete).isShown());
        until(() -> DBContent.getInstance().getDownloadStatusByRefId(app, "529-jesus_3GP") == DownloadStatus.STATUS_FULLY_DOWNLOADED);
        Host.show(main, "download-2-done");
        assertEquals(MP4_SIZE, file.length());
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.download_bar_progress)).getProgress());

        main.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> main.findViewById(R.id.button_download).isShown());
        assertFalse(file.exists());
    }

    @Test
    public void pauseAndResumeFromTheBarContinueFromTheBytesAlreadyFetched() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        openDetails(main, "JESUS");
        File file = download(main);
        held(file, () -> {
            until(() -> main.findViewById(R.id.download_bar_progress_holder).isShown());
            main.findViewById(R.id.download_bar_control_icon).performClick();
            until(() -> main.findViewById(R.id.download_bar_resume_holder).isShown());
        });
        // the paused download stops after its current range (its thread leaves DownloadClient) and stays queued
        until(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 0
                && Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("DownloadClient.downloadFile")));
        long fetched = file.length();
        assertTrue(fetched > 0 && fetched < MP4_SIZE);
        assertEquals(DownloadStatus.STATUS_QUEUED, DBContent.getInstance().getDownloadStatusByRefId(app, "529-jesus"));
        Host.show(main, "download-3-paused");
        // a mark in the bytes already fetched, which a download from byte 0 would overwrite
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(1);
            raf.write(0x7F);
        }

        main.findViewById(R.id.download_bar_resume_button).performClick();
        until(() -> main.findViewById(R.id.button_delete).isShown());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(MP4_SIZE, bytes.length);
        assertEquals(0x7F, bytes[1]);
        assertEquals((byte) (fetched % 251), bytes[(int) fetched]);
        assertEquals((byte) ((MP4_SIZE - 1) % 251), bytes[bytes.length - 1]);
    }

    @Test
    public void theQueueSurvivesARestartOfTheService() {
        DownloadService.pauseDownloading(app);
        DownloadService.startAudioDownload(app, server("files/video/529-jesus.mp4"), "529-jesus", "JESUS", "English");
        DownloadService.startAudioDownload(app, server("files/video/529-magdalena.mp4"), "529-magdalena", "Magdalena", "English");
        until(() -> DBContent.getInstance().getDownloadStatusByRefId(app, "529-magdalena") == DownloadStatus.STATUS_QUEUED);
        service.onDestroy();

        service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadService.resumeDownloading(app);
        until(() -> DBContent.getInstance().getDownloadStatusByRefId(app, "529-jesus") == DownloadStatus.STATUS_FULLY_DOWNLOADED
                && DBContent.getInstance().getDownloadStatusByRefId(app, "529-magdalena") == DownloadStatus.STATUS_FULLY_DOWNLOADED);
        assertEquals(MP4_SIZE, new File(GlobalResources.getDownloadPath(app), "529-magdalena.mp4").length());
    }

    @Test
    public void cancellingAQueuedDownloadDeletesItsPartFile() throws Exception {
        DownloadService.pauseDownloading(app);
        DownloadService.startAudioDownload(app, server("files/video/529-jesus.mp4"), "529-jesus", "JESUS", "English");
        until(() -> DBContent.getInstance().getDownloadStatusByRefId(app, "529-jesus") == DownloadStatus.STATUS_QUEUED);
        File part = new File(GlobalResources.getDownloadPath(app), "529-jesus.mp4");
        Files.write(part.toPath(), new byte[1000]);

        DownloadService.cancelDownloadByRefId(app, "529-jesus");
        until(() -> DBContent.getInstance().getDownloadStatusByRefId(app, "529-jesus") == DownloadStatus.STATUS_NOT_QUEUED);
        assertFalse(part.exists());
    }

    @Test
    public void aLocalFileIsCopiedOnceAndThenFoundComplete() throws Exception {
        File source = new File(app.getCacheDir(), "chapter.mp3");
        Files.write(source.toPath(), new byte[5000]);
        DownloadService.startAudioDownload(app, "file://" + source.getPath(), "ENGWBTN2DA_JHN_3", "John 3", "English");
        until(() -> DBContent.getInstance().getDownloadStatusByRefId(app, "ENGWBTN2DA_JHN_3") == DownloadStatus.STATUS_FULLY_DOWNLOADED);
        File copy = new File(GlobalResources.getDownloadPath(app), "chapter.mp3");
        assertEquals(5000, copy.length());

        // the stored size matches the file, so a second call fetches nothing, even from nowhere
        assertTrue(new DownloadClient().downloadFile("http://127.0.0.1:9/chapter.mp3", copy.getPath(), app, DBContent.getInstance(), null));
    }

    @Test
    public void aTaskWithNoRefIdLeavesTheQueue() {
        Intent intent = new Intent(app, DownloadService.class);
        intent.putExtra("download_url", server("files/video/529-jesus.mp4"));
        intent.putExtra("queue_download", true);
        app.startService(intent);
        until(() -> "[]".equals(app.getSharedPreferences("kolo_africa_preferences", 0).getString("download_tasks", "")));
    }

    /** Opens the English video list, as the Jesus Film spoke does, and taps the title's row. */
    static void openDetails(KoloMainActivity main, String title) {
        KoloLanguage english = new KoloLanguage(529);
        english.name = "English";
        Bundle args = new Bundle();
        args.putParcelable("selected_language", english);
        args.putBoolean("hardcoded_spoke", true);
        main.pushFragment((BaseFragment) Fragment.instantiate(main, VideoListFragment.class.getName(), args));
        View row = Host.until(() -> {
            ListView list = (ListView) main.findViewById(R.id.jesus_film_list);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.film_title);
                if (name != null && title.contentEquals(name.getText())) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
        row.performClick();
        Host.until(() -> main.findViewById(R.id.button_download) != null);
    }

    /** Taps Download on the details and agrees to download over a metered network; gives the file. */
    static File download(KoloMainActivity main) {
        main.findViewById(R.id.button_download).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return new File(GlobalResources.getDownloadPath(main), JESUS_FILE);
    }

    /**
     * Runs the check while the download is held once its first bytes are on disk: the test keeps
     * the service, its queue and the reports of its downloads to itself, so the download thread
     * waits at its next report, and a report under way ends before the check begins.
     */
    void held(File file, Runnable check) throws InterruptedException {
        synchronized (service) {
            while (file.length() == 0) {
                Host.deliver(service);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                service.wait(1);
            }
            check.run();
        }
    }

    /** Runs the host, handing the download service what the app starts for it, until the condition holds. */
    void until(BooleanSupplier condition) {
        Host.until(() -> {
            Host.deliver(service);
            return condition.getAsBoolean();
        });
    }

    static String server(String path) {
        return System.getProperty("kolo.server") + "/" + path;
    }
}
