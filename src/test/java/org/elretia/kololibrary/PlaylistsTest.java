/*
 * Robolectric tests of the playlists: the selection screen, PlaylistFragment, the picker activity,
 * imports by a VIEW intent, and the rules of KoloPlaylist files and DownloadPlaylist. The screen
 * tests start from Host.mainScreen and share helpers. playlists opens the screen, row maps an
 * adapter position to its laid-out child, and answer and press work the latest AlertDialog.
 * current waits for a fragment with a view, and pick completes a PlaylistPickerActivity started
 * for a result. User playlists are written as JSON files into getUserPlaylistsDir before the
 * screen reads them, with items made by chapter. Queued downloads are read by queued from the
 * service intents the app started, so each check waits for the count it expects.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import com.gartatix.common.download.DownloadStatus;
import com.mobeta.android.dslv.DragSortListView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.elretia.kololibrary.configuration.KoloConfiguration;
import org.elretia.kololibrary.configuration.KoloPlaylist;
import org.elretia.koloworld.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The playlists: the screen, a playlist's items, adding to one and importing one, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistsTest {

    @Test
    public void theScreenMakesRenamesCopiesAndDeletesPlaylists() {
        KoloMainActivity main = Host.mainScreen();
        ListView list = playlists(main);
        // Positions 0 and 2 are headers; the featured playlist sits under the first, while the
        // user's playlists and the New playlist row sit under the second.
        assertEquals(List.of("Featured playlists", "Featured: JESUS and Matthew", "Your playlists", "New playlist"), titles(list));

        main.findViewById(R.id.new_button).performClick();
        // New asks for a name in a dialog, and Mine becomes the only user playlist, at position 3.
        answer("Mine");
        main.findViewById(R.id.edit_button).performClick();
        // The host runs once so the rows redraw in edit mode before the title is tapped.
        Host.until(() -> true);
        // In edit mode, tapping the title of row 3 (Mine) asks for a new name, and Mine becomes
        // Ours.
        row(list, 3).findViewById(R.id.playlist_title).performClick();
        answer("Ours");
        // The featured playlist's edit explanation offers a copy: the positive button accepts,
        // then the copy is named Copied.
        row(list, 1).findViewById(R.id.playlist_edit_explanation).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        answer("Copied");
        // Copied is listed before Ours although it was made after it.
        assertEquals(List.of("Featured playlists", "Featured: JESUS and Matthew", "Your playlists", "Copied", "Ours", "New playlist"), titles(list));
        // The copy keeps the featured playlist's items, one video and one audio chapter.
        assertEquals("1 videos, 1 audio", ((TextView) row(list, 3).findViewById(R.id.playlist_description)).getText().toString());

        // Row 4 is Ours; after the positive button confirms, only Copied is left among the user's
        // playlists.
        row(list, 4).findViewById(R.id.playlist_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Featured playlists", "Featured: JESUS and Matthew", "Your playlists", "Copied", "New playlist"), titles(list));
    }

    @Test
    public void shareSendsThePickedPlaylistAsAContentUri() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        playlists(main);
        main.findViewById(R.id.share_button).performClick();
        // Share asks for a playlist through the picker, and row 1 is the featured playlist.
        pick(main, 1);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started activity is a chooser; the SEND intent it wraps sits in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the scheme and authority are compared, so any path under the share provider passes.
        assertEquals("content://" + Constants.shareFileProvider, uri.getScheme() + "://" + uri.getAuthority());
        // the provider serves the shared copy (closing its stream needs java.io opened to Robolectric)
        assertTrue(IOUtils.toString(main.getContentResolver().openInputStream(uri), "UTF-8").contains("Featured: JESUS and Matthew"));
    }

    @Test
    public void aFeaturedPlaylistShowsItsItemsReadOnlyAndPlaysThem() {
        KoloMainActivity main = Host.mainScreen();
        // A queued download of 529-jesus, media type 2, is what gives the JESUS item its visible
        // download indicator.
        DBContent.getInstance().saveDownload(main, "JESUS", "English", "529-jesus", null, "http://x/529-jesus.mp4", 2);
        DBContent.getInstance().setDownloadStatusByRefId(main, "529-jesus", DownloadStatus.STATUS_QUEUED);
        ListView list = playlists(main);
        // Row 1 is the featured playlist; its position and id are both passed as 1.
        list.performItemClick(row(list, 1), 1, 1);
        PlaylistFragment playlist = current(main, PlaylistFragment.class);
        ListView items = playlist.getView().findViewById(R.id.playlist_list);
        Host.until(() -> items.getChildCount() == 2);
        // A featured playlist is read-only, so its edit button is gone.
        assertEquals(View.GONE, playlist.getView().findViewById(R.id.edit_button).getVisibility());
        assertEquals("JESUS", ((TextView) items.getChildAt(0).findViewById(R.id.film_title)).getText().toString());
        assertEquals(View.VISIBLE, items.getChildAt(0).findViewById(R.id.download_indicator).getVisibility());
        // The audio item shows its name in download_name, not film_title as the video row does.
        assertEquals("Matthew 1", ((TextView) items.getChildAt(1).findViewById(R.id.download_name)).getText().toString());

        items.getChildAt(0).findViewById(R.id.play_button).performClick();
        // streaming on a metered network is confirmed, again once the stream's URL is fetched
        Dialog asked = ShadowDialog.getLatestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> ShadowDialog.getLatestDialog() != asked);
        press(DialogInterface.BUTTON_POSITIVE);
        // The player starts only after both confirmations, so the wait returns VideoActivity's
        // intent.
        Intent player = Host.until(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());

        ((ViewGroup) items.getChildAt(1)).getChildAt(0).performClick(); // the row inside the list's drag wrapper
        AudioBibleFragment audio = current(main, AudioBibleFragment.class);
        // The chapter's dbt fields reach the audio fragment as arguments: dam id, book id Matt and
        // chapter 1.
        assertEquals("ENGESVN2DA", audio.getArguments().getString("dam_id"));
        assertEquals("Matt", audio.getArguments().getString("book_id"));
        assertEquals(1, audio.getArguments().getInt("chapter_number"));
    }

    @Test
    public void aPlaylistOfYoursReordersAndDeletesItemsAndSavesThemWhenItPauses() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        File mine = new File(KoloPlaylist.getUserPlaylistsDir(main), "mine.koloplaylist");
        // The file holds Matthew 1, 2 and 3; as the only user playlist, it is row 3 of the screen.
        FileUtils.write(mine, "{\"name\":\"Mine\",\"media\":[" + chapter("Matt", 1) + "," + chapter("Matt", 2) + "," + chapter("Matt", 3) + "]}");
        ListView list = playlists(main);
        list.performItemClick(row(list, 3), 3, 3);
        PlaylistFragment playlist = current(main, PlaylistFragment.class);
        DragSortListView items = playlist.getView().findViewById(R.id.playlist_list);
        // Edit mode is switched on before the rows are counted, so the drag and delete controls
        // are in place.
        playlist.getView().findViewById(R.id.edit_button).performClick();
        Host.until(() -> items.getChildCount() == 3);
        ((DragSortListView.DropListener) items.getInputAdapter()).drop(0, 2); // the list's drop at the end of a drag
        // The drop moves item 0 to position 2, so [Matthew 1, 2, 3] becomes [Matthew 2, 3, 1].
        Host.until(() -> true);
        // Deleting child 0 removes Matthew 2 and leaves [Matthew 3, Matthew 1], the order the file
        // must hold.
        items.getChildAt(0).findViewById(R.id.button_delete).performClick();
        Host.until(() -> true);

        // Tapping the empty-list view leaves the playlist for Browse, and the fragment pauses,
        // which is when the edits are written.
        playlist.getView().findViewById(R.id.listempty).performClick();
        // Browse: the countries, or the one country's languages straight away
        Host.until(() -> main.getCurrentFragment() instanceof CountrySelectionFragment || main.getCurrentFragment() instanceof LanguageSelectionFragment);
        // The file is read anew, so the check sees what was saved on disk.
        KoloPlaylist saved = new KoloPlaylist(main, mine.getPath());
        assertEquals(List.of("Matthew 3", "Matthew 1"), List.of(saved.get(0).name, saved.get(1).name));
    }

    @Test
    public void aPlaylistWhoseFileIsGoneWhenOpenedShowsNoItems() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        File mine = new File(KoloPlaylist.getUserPlaylistsDir(main), "mine.koloplaylist");
        FileUtils.write(mine, "{\"name\":\"Mine\",\"media\":[" + chapter("Matt", 1) + "]}");
        ListView list = playlists(main);
        // The file is deleted after the screen has listed it but before the playlist opens, so
        // opening meets a missing file.
        assertTrue(mine.delete());
        list.performItemClick(row(list, 3), 3, 3);
        PlaylistFragment playlist = current(main, PlaylistFragment.class);
        assertEquals("problem reading", ShadowToast.getTextOfLatestToast());
        // Nothing is listed, though the screen had shown the playlist with one item.
        assertEquals(0, ((ListView) playlist.getView().findViewById(R.id.playlist_list)).getCount());
    }

    @Test
    public void downloadAllQueuesTheItemsNotYetDownloaded() {
        KoloMainActivity main = Host.mainScreen();
        ListView list = playlists(main);
        list.performItemClick(row(list, 1), 1, 1);
        PlaylistFragment playlist = current(main, PlaylistFragment.class);
        playlist.getView().findViewById(R.id.download_all_button).performClick();
        // Both featured items are queued: the JESUS video by its ref id, and Matthew 1 by its dam
        // id, book and chapter.
        assertEquals(Set.of("529-jesus", "ENGESVN2DA_Matt_1"), queued(2));
    }

    @Test
    public void theAudioBiblePlayerAddsItsChapterToThePickedPlaylist() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        File mine = new File(KoloPlaylist.getUserPlaylistsDir(main), "mine.koloplaylist");
        // Mine holds Matthew 2 only, so an added chapter must come after it.
        FileUtils.write(mine, "{\"name\":\"Mine\",\"media\":[" + chapter("Matt", 2) + "]}");
        ListView list = playlists(main);
        list.performItemClick(row(list, 1), 1, 1);
        DragSortListView items = current(main, PlaylistFragment.class).getView().findViewById(R.id.playlist_list);
        Host.until(() -> items.getChildCount() == 2);
        ((ViewGroup) items.getChildAt(1)).getChildAt(0).performClick();
        AudioBibleFragment audio = current(main, AudioBibleFragment.class);
        // The player's browse button shows Matthew 1 once the chapter opened from the featured
        // playlist is loaded, and only then is it added.
        Host.until(() -> ((TextView) audio.getView().findViewById(R.id.button_browse)).getText().toString().equals("Matthew 1"));
        audio.getView().findViewById(R.id.button_add_to_playlist).performClick();
        // Row 3 in the picker is Mine.
        pick(main, 3);
        KoloPlaylist saved = new KoloPlaylist(main, mine.getPath());
        assertEquals(List.of("Matthew 2", "Matthew 1"), List.of(saved.get(0).name, saved.get(1).name));
        // The added item keeps the dam id, book and chapter form of id.
        assertEquals("ENGESVN2DA_Matt_1", saved.get(1).id);
    }

    @Test
    public void aViewIntentImportsAPlaylistFileOrURLAndOffersToDownloadIt() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        File file = new File(main.getExternalCacheDir(), "shared.koloplaylist");
        FileUtils.write(file, "{\"name\":\"Shared\",\"media\":[" + chapter("Matt", 2) + "]}");
        // A VIEW intent with a file URI starts a new main activity that imports the file into Your
        // playlists and asks whether to download it.
        KoloMainActivity fromFile = (KoloMainActivity) Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(main, KoloMainActivity.class));
        ListView list = Host.until(() -> (ListView) fromFile.findViewById(R.id.playlist_selection_list));
        assertEquals(List.of("Featured playlists", "Featured: JESUS and Matthew", "Your playlists", "Shared"), titles(list));
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("Download all media in playlist?"));
        // The negative answer leaves nothing queued, so the later queued(2) sees only the server
        // playlist's items.
        press(DialogInterface.BUTTON_NEGATIVE);

        // The server address comes from the kolo.server system property, the same one
        // MainScreenTest swaps.
        Uri url = Uri.parse(System.getProperty("kolo.server") + "/files/playlists/529.koloplaylist");
        KoloMainActivity fromServer = (KoloMainActivity) Host.start(new Intent(Intent.ACTION_VIEW, url).setClass(main, KoloMainActivity.class));
        ListView list2 = Host.until(() -> (ListView) fromServer.findViewById(R.id.playlist_selection_list));
        // The server's playlist is fetched in the background; its title English films appears once
        // it has been read.
        Host.until(() -> titles(list2).contains("English films"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog queues both videos of the imported playlist.
        assertEquals(Set.of("529-jesus", "529-magdalena"), queued(2));
    }

    @Test
    public void videoDetailsAddTheVideoToThePickedPlaylist() throws Exception {
        KoloMainActivity main = Host.mainScreen();
        File mine = new File(KoloPlaylist.getUserPlaylistsDir(main), "mine.koloplaylist");
        FileUtils.write(mine, "{\"name\":\"Mine\",\"media\":[]}");
        Bundle args = new Bundle();
        // The first item of the stock featured playlist is given under kolo_media, the key the
        // details fragment reads its video from.
        args.putParcelable("kolo_media", new KoloPlaylist(main, new File(KoloPlaylist.getStockPlaylistsDir(main), "featured.koloplaylist")).get(0));
        main.pushFragment((BaseFragment) Fragment.instantiate(main, VideoDetailsFragment.class.getName(), args));
        current(main, VideoDetailsFragment.class).getView().findViewById(R.id.button_add_to_playlist).performClick();
        pick(main, 3);
        // Mine was empty, so the added JESUS video is its first item.
        assertEquals("529-jesus", new KoloPlaylist(main, mine.getPath()).get(0).id);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void aPlaylistSavesLoadsRenamesAndDeletesItsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With true the JSON is written as a new file into the user directory; it gives no name,
        // so the loaded name is Unknown.
        KoloPlaylist made = new KoloPlaylist(app, "{\"media\":[" + chapter("Matt", 1) + "]}", true);
        File file = new File(made.getFilename());
        assertEquals(KoloPlaylist.getUserPlaylistsDir(app), file.getParentFile());
        KoloPlaylist loaded = new KoloPlaylist(app, file.getPath());
        assertEquals("Unknown", loaded.getName());
        // An audio item loads as mediaType 1, with its dbt chapter number kept.
        assertEquals(1, loaded.get(0).mediaType);
        assertEquals(1, loaded.get(0).dbt.chapterNumber);

        loaded.setName("Renamed");
        loaded.save();
        assertEquals("Renamed", new KoloPlaylist(app, file.getPath()).getName());
        loaded.delete();
        // Saving after delete must not write the file back.
        loaded.save();
        assertFalse(file.exists());
    }

    @Test
    public void afterASaveTheListShowsTheSavedPlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Twenty playlists, P10 to P29, are written before Zed, which is made last.
        for (int i = 10; i < 30; i++) {
            new KoloPlaylist(app, "{\"name\":\"P" + i + "\"}", true);
        }
        KoloPlaylist saved = new KoloPlaylist(app, "{\"name\":\"Zed\"}", true);
        PlaylistPickerActivity picker = (PlaylistPickerActivity) Host.start(PlaylistPickerActivity.createIntent(app, "Pick"));
        ListView list = picker.findViewById(R.id.playlist_selection_list);
        // Before playlistsUpdated, Zed is not among the laid-out rows, and after it Zed is.
        assertFalse(titles(list).contains("Zed"));
        picker.playlistSelectionFragment.playlistsUpdated(saved);
        assertTrue(titles(list).contains("Zed"));
    }

    @Test
    public void aNewPlaylistThatCantBeWrittenIsReportedByItsName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity picker = Host.start(PlaylistPickerActivity.createIntent(app, "Pick"));
        File dir = KoloPlaylist.getUserPlaylistsDir(app);
        // The user directory is swapped for a plain file of the same path, so any playlist written
        // into it fails.
        assertTrue(dir.delete() && dir.createNewFile());
        PlaylistUtils.savePlaylistAs(picker, null, null, true);
        answer("New");
        // The error toast names the playlist by the name typed into the dialog.
        assertEquals("Error Creating New", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePickerClosesWhenTheConfigurationGoes() {
        Activity picker = Host.start(PlaylistPickerActivity.createIntent(RuntimeEnvironment.getApplication(), "Pick"));
        // Deleting the configuration while the picker runs must finish it.
        KoloConfiguration.deleteConfiguration(picker);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void downloadAllQueuesOnlyWhatIsNotYetQueuedOrDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The database is extracted first, since these tests use DBContent without a main screen.
        DBContent.extractDatabase(app);
        DBContent db = DBContent.getInstance();
        String[] ids = {"ENGESVN2DA_Matt_1", "ENGESVN2DA_Matt_2", "ENGESVN2DA_Matt_3"};
        // Matthew 1 is fully downloaded, Matthew 2 is downloading and Matthew 3 is queued, so none
        // of them may be queued again.
        DownloadStatus[] statuses = {DownloadStatus.STATUS_FULLY_DOWNLOADED, DownloadStatus.STATUS_DOWNLOADING, DownloadStatus.STATUS_QUEUED};
        for (int i = 0; i < ids.length; i++) {
            db.saveDownload(app, "Matthew", "English", ids[i], null, "http://x/" + i + ".mp3", 1);
            db.setDownloadStatusByRefId(app, ids[i], statuses[i]);
        }
        db.saveDownload(app, "John", "English", "ENGESVN2DA_John_1", null, "http://x/j.mp3", 1);
        // John 1 had failed and is queued again, and John 2 has no row at all and is queued too;
        // that makes the two expected ids.
        db.setDownloadStatusByRefId(app, "ENGESVN2DA_John_1", DownloadStatus.STATUS_ERROR_DOWNLOADING);
        KoloPlaylist playlist = new KoloPlaylist(app, "{\"media\":[" + chapter("Matt", 1) + "," + chapter("Matt", 2) + "," + chapter("Matt", 3)
                + "," + chapter("John", 1) + "," + chapter("John", 2) + "]}", true);
        new DownloadPlaylist(app, playlist).invoke();
        assertEquals(Set.of("ENGESVN2DA_John_1", "ENGESVN2DA_John_2"), queued(2));
    }

    @Test
    public void downloadAllPassesOverAnItemOfNoKnownServiceWithNoDownloadUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBContent.extractDatabase(app);
        // The html item has no service and no URL; it is passed over, while John 1 after it is
        // still queued.
        KoloPlaylist playlist = new KoloPlaylist(app, "{\"media\":[{\"name\":\"Page\",\"id\":\"page-1\",\"media_type\":\"html\"},"
                + chapter("John", 1) + "]}", true);
        new DownloadPlaylist(app, playlist).invoke();
        assertEquals(Set.of("ENGESVN2DA_John_1"), queued(1));
    }

    /** Opens Playlists from the drawer and gives its list. */
    static ListView playlists(KoloMainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_playlists, 0);
        // The list is looked up only once the fragment for the menu item has its view.
        return Host.until(() -> (ListView) main.findViewById(R.id.playlist_selection_list));
    }

    static List<String> titles(ListView list) {
        // Runs the host first, so the rows reflect the last change before they are read.
        Host.until(() -> true);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // A row shows its playlist_title when it has one, or a header view otherwise; any
            // other row is taken to be a TextView itself.
            TextView t = v.findViewById(R.id.playlist_title) != null ? v.findViewById(R.id.playlist_title) : v.findViewById(R.id.header);
            titles.add((t != null ? t : (TextView) v).getText().toString());
        }
        return titles;
    }

    static View row(ListView list, int position) {
        // The child index is the adapter position minus the first visible position. A position
        // that is not laid out gives null from getChildAt.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Types the text into the showing dialog's field and presses its positive button. */
    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void press(int which) {
        // The host runs before the dialog is looked up, so the dialog opened by the last action
        // exists, and runs again after the click so what it set off is done.
        Host.until(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        Host.until(() -> true);
    }

    /** Waits until the main screen shows a fragment of the class. */
    static <T> T current(KoloMainActivity main, Class<T> type) {
        // Both the class and a created view are required, so callers can search the fragment's
        // view straight away.
        return Host.until(() -> type.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().getView() != null ? type.cast(main.getCurrentFragment()) : null);
    }

    /** Playlist JSON of a chapter of the stand-in's English audio Bible (Matt 1-3, John 1-2). */
    static String chapter(String book, int n) {
        // Only Matt is shown as Matthew, so chapter("Matt", 2) is named Matthew 2 with id
        // ENGESVN2DA_Matt_2, while chapter("John", 1) is named John 1.
        String name = (book.equals("Matt") ? "Matthew" : book);
        return "{\"name\":\"" + name + " " + n + "\",\"id\":\"ENGESVN2DA_" + book + "_" + n + "\",\"media_type\":\"audio\",\"service\":\"dbt\",\"language\":\"English\","
                + "\"dbt\":{\"languageDbt\":\"ENG\",\"damId\":\"ENGESVN2DA\",\"bookId\":\"" + book + "\",\"bookName\":\"" + name + "\",\"chapterNumber\":" + n + "}}";
    }

    /** Waits for N downloads handed to DownloadService's queue, and gives their ref ids. */
    static Set<String> queued(int n) {
        // Only intents with queue_download count towards n. Any started later are added whatever
        // their extras, so an extra download makes the set larger than the test's expected set.
        Set<String> refIds = new HashSet<>();
        Host.until(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getBooleanExtra("queue_download", false)) {
                    refIds.add(intent.getStringExtra("ref_id"));
                }
            }
            // The wait ends at n or more ids, so a surplus found in this first pass is kept.
            return refIds.size() >= n;
        });
        try {
            Thread.sleep(500); // and no more after them
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // the downloads' own background work ends within this test
        Host.until(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // This pass adds every started service's ref_id, queued or not.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            refIds.add(intent.getStringExtra("ref_id"));
        }
        return refIds;
    }

    /** Picks the playlist at the position in the PlaylistPickerActivity that the screen started, and hands its result back. */
    static void pick(KoloMainActivity main, int position) {
        // The screen's startActivityForResult intent is started as an activity of its own, so the
        // picker is the real one.
        ShadowActivity.IntentForResult asked = Host.until(() -> shadowOf(main).getNextStartedActivityForResult());
        Activity picker = Host.start(asked.intent);
        ListView choices = Host.until(() -> (ListView) picker.findViewById(R.id.playlist_selection_list));
        // More than position children must be laid out, so row(choices, position) is not null.
        Host.until(() -> choices.getChildCount() > position);
        choices.performItemClick(row(choices, position), position, position);
        // Host.result hands the picker's result back to main, which is how the pick reaches the
        // screen that asked.
        Host.result(main, picker);
    }
}
