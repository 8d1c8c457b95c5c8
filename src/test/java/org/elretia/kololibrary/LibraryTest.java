/*
 * Robolectric tests of the Library screen and of the DBContent rules under it. The first two tests
 * start from a Host main screen and put videos into the downloads table, either through a download
 * from the details screen or with store, which writes a row and a file. They then open the Library
 * from the drawer with library, and wait on rows, thumbnails and started intents through until.
 * Each round of until first hands the DownloadService built in setUp the intents the app started
 * for it. The last two tests call DBContent directly and check that a second save updates the
 * matching row rather than adding one.
 */
package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartatix.common.download.DownloadStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.koloworld.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Library (drawer: Library): the downloaded files matched to downloads_table, with names and
 * thumbnails, sorting, deleting in edit mode and playing offline from the local file; then the
 * rules of its rows and of the downloads table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryTest {

    /**
     * The test application, whose started activities and connectivity are read and set through
     * Robolectric shadows.
     */
    Application app;
    /**
     * Created in setUp but never started; it only does work when until delivers the app's intents
     * to it, so downloads requested by the screen advance only inside until.
     */
    DownloadService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new service for each test, since setUp runs before every test method.
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @Test
    public void theLibraryShowsADownloadPlaysItOfflineAndDeletesItInEditMode() throws Exception {
        // DownloadTest.download returns the local file, which later must be the player's
        // local_file_path and must be gone after the delete.
        KoloMainActivity main = Host.mainScreen();
        DownloadTest.openDetails(main, "JESUS");
        File file = DownloadTest.download(main);
        // The Library opens only once the details screen shows its delete button, so the
        // downloaded row is in the table when the list is first read.
        until(() -> main.findViewById(R.id.button_delete).isShown() ? true : null);
        ListView list = library(main);
        // Exactly one child is expected, because this download is the only row; the wait returns
        // that row for the text checks.
        View row = until(() -> list.getChildCount() == 1 ? list.getChildAt(0) : null);
        assertEquals("JESUS", text(row, R.id.film_title));
        assertEquals("English", text(row, R.id.film_language));
        // the placeholder gives way to the thumbnail, decoded from the image cache
        until(() -> thumbnailShown(list));
        Host.show(main, "library-1");
        // and the message of a fetched thumbnail redraws the Library's own list
        ((ImageView) list.getChildAt(0).findViewById(R.id.video_still)).setImageDrawable(null);
        ((DownloadsFragment) main.getCurrentFragment()).mHandler.sendEmptyMessage(MediaFragment.UPDATE_LIST);
        until(() -> thumbnailShown(list));

        // With no active network, play must use the local file rather than stream, so the started
        // intent carries the downloaded file's path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.getChildAt(0).findViewById(R.id.play_button).performClick();
        // getNextStartedActivity gives null until an activity has been started, so the wait ends
        // on the player's intent.
        Intent play = until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getPath(), play.getStringExtra("local_file_path"));

        main.findViewById(R.id.edit_button).performClick();
        // The row's own delete button shows only in edit mode; the wait returns that view so it
        // can be clicked.
        View delete = until(() -> list.getChildAt(0).findViewById(R.id.button_delete).isShown() ? list.getChildAt(0).findViewById(R.id.button_delete) : null);
        Host.show(main, "library-2-edit");
        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the dialog's positive button confirms, the row leaves the adapter and the file
        // leaves the disk.
        until(() -> list.getCount() == 0 ? true : null);
        assertFalse(file.exists());
    }

    @Test
    public void theLibraryIsSortedByTitleOrByLanguageAndA3gpUpdateMarksItsOwnRow() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        // Both rows exist before the Library opens. Title order puts JESUS before Magdalena;
        // language order (English before French) puts Magdalena first.
        store("529-magdalena", "Magdalena", "English");
        store("496-jesus", "JESUS", "French");
        ListView list = library(main);
        until(() -> titles(list).equals(Arrays.asList("JESUS", "Magdalena")) ? true : null);
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_language);
        until(() -> titles(list).equals(Arrays.asList("Magdalena", "JESUS")) ? true : null);

        // the shareable copy of the second row is downloaded: only that row shows it
        DBContent.getInstance().saveDownload(app, "3GP - JESUS", "French", "496-jesus_3GP", null, DownloadTest.server("files/video/496-jesus.3gp"), KoloMedia.TYPE_VIDEO);
        // The 3GP row's refId is the JESUS row's refId with _3GP added; it is marked fully
        // downloaded before the update for that refId is requested.
        DBContent.getInstance().setDownloadStatusByRefId(app, "496-jesus_3GP", DownloadStatus.STATUS_FULLY_DOWNLOADED);
        DownloadService.requestUpdateByRefId(app, "496-jesus_3GP");
        // In language order child 1 is JESUS, the row the 3GP copy belongs to, and child 0
        // (Magdalena) must keep its indicator hidden.
        until(() -> list.getChildAt(1).findViewById(R.id.download_share_indicator).isShown() ? true : null);
        assertFalse(list.getChildAt(0).findViewById(R.id.download_share_indicator).isShown());
    }

    @Test
    public void aDownloadFoundByItsFileNameTakesTheNewRefId() {
        // The first save has no refId and the second has refId 529-jesus with the same URL. The
        // row count stays the same and the row is then found by 529-jesus.
        String url = DownloadTest.server("files/video/529-jesus.mp4");
        DBContent.getInstance().saveDownload(app, "JESUS", "English", null, null, url, KoloMedia.TYPE_VIDEO);
        int rows = DBContent.getInstance().getNDownloads(app);
        DBContent.getInstance().saveDownload(app, "JESUS", "English", "529-jesus", null, url, KoloMedia.TYPE_VIDEO);
        assertEquals("JESUS", DBContent.getInstance().getDownloadByRefId(app, "529-jesus").name);
        assertEquals(rows, DBContent.getInstance().getNDownloads(app));
    }

    @Test
    public void aLanguagePictureTakesItsNewUrl() {
        // Two saves for refId 529; the read returns the later URL, not a second row.
        DBContent.getInstance().savePicture(app, "http://old/picture.jpg", "529");
        DBContent.getInstance().savePicture(app, "http://new/picture.jpg", "529");
        assertEquals("http://new/picture.jpg", DBContent.getInstance().getPictureByRefId(app, "529").url);
    }

    /** A downloaded video as the download service leaves it: its row and its file. */
    void store(String refId, String name, String language) throws Exception {
        // a thumbnail the stand-in does not have, so that no fetched image redraws the rows
        DBContent.getInstance().saveDownload(app, name, language, refId, DownloadTest.server("files/images/none.gif"),
                DownloadTest.server("files/video/" + refId + ".mp4"), KoloMedia.TYPE_VIDEO);
        // The status is set by refId after the row exists, as the Library lists fully downloaded
        // rows.
        DBContent.getInstance().setDownloadStatusByRefId(app, refId, DownloadStatus.STATUS_FULLY_DOWNLOADED);
        // The file is named refId.mp4 in the app's download path and holds 100 zero bytes.
        Files.write(new File(GlobalResources.getDownloadPath(app), refId + ".mp4").toPath(), new byte[100]);
    }

    /**
     * Gives true once child 0 shows a BitmapDrawable whose bitmap Robolectric records as created
     * from a file path, and null otherwise so that until keeps waiting.
     */
    static Boolean thumbnailShown(ListView list) {
        Drawable still = ((ImageView) list.getChildAt(0).findViewById(R.id.video_still)).getDrawable();
        return still instanceof BitmapDrawable && shadowOf(((BitmapDrawable) still).getBitmap()).getCreatedFromPath() != null ? true : null;
    }

    /** Opens the Library from the drawer. */
    static ListView library(KoloMainActivity main) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        // The activity's listener is called with the drawer's Library item, as selecting it in the
        // drawer would.
        main.navigationItemSelectedListener.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_library));
        // The list is looked up only after the fragment change has run, so the wait returns the
        // Library's ListView.
        return Host.until(() -> (ListView) main.findViewById(R.id.downloads_list));
    }

    static List<String> titles(ListView list) {
        // Only the children laid out now, top to bottom; rows scrolled out of view are not
        // counted.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.film_title));
        }
        return titles;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the host, handing the download service what the app starts for it, until the supplier gives a value. */
    <T> T until(Supplier<T> supplier) {
        return Host.until(() -> {
            // Delivering before each check lets the service handle what was started since the last
            // round, so a wait on a download's effect can end.
            Host.deliver(service);
            return supplier.get();
        });
    }
}
