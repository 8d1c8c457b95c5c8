package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.gartatix.common.download.DownloadStatus;

import org.apache.commons.io.IOUtils;
import org.elretia.koloworld.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The playlists: the screen, a playlist's items, adding to one and importing one, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistsTest {

    /** As a new process does, drops the configuration and database that the previous test's app left in statics. */
    @Before
    public void newProcess() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DBG
        for (String[] f : new String[][]{{"org.elretia.kololibrary.configuration.KoloConfiguration$ConfigurationHolder", "configuration"},
                {"org.elretia.kololibrary.DatabaseHelper", "mDbHelper"}, {"org.elretia.kololibrary.DBContent", "databaseHelper"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void theScreenMakesRenamesCopiesAndDeletesPlaylists() {
        KoloMainActivity main = main();
        ListView list = playlists(main);
        assertEquals(List.of("Featured playlists", "Featured: JESUS and Matthew", "Your playlists", "New playlist"), titles(list));

        main.findViewById(R.id.new_button).performClick();
        answer("Mine");
        main.findViewById(R.id.edit_button).performClick();
        Host.until(() -> true);
        row(list, 3).findViewById(R.id.playlist_title).performClick();
        answer("Ours");
        row(list, 1).findViewById(R.id.playlist_edit_explanation).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        answer("Copied");
        assertEquals(List.of("Featured playlists", "Featured: JESUS and Matthew", "Your playlists", "Copied", "Ours", "New playlist"), titles(list));
        assertEquals("1 videos, 1 audio", ((TextView) row(list, 3).findViewById(R.id.playlist_description)).getText().toString());

        row(list, 4).findViewById(R.id.playlist_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Featured playlists", "Featured: JESUS and Matthew", "Your playlists", "Copied", "New playlist"), titles(list));
    }

    @Test
    public void shareSendsThePickedPlaylistAsAContentUri() throws Exception {
        KoloMainActivity main = main();
        ListView list = playlists(main);
        main.findViewById(R.id.share_button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        Activity picker = Host.start(asked.intent);
        ListView choices = Host.until(() -> (ListView) picker.findViewById(R.id.playlist_selection_list));
        Host.until(() -> true);
        choices.performItemClick(row(choices, 1), 1, 1);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + Constants.shareFileProvider, uri.getScheme() + "://" + uri.getAuthority());
        // the provider serves the shared copy (closing its stream needs java.io opened to Robolectric)
        assertTrue(IOUtils.toString(main.getContentResolver().openInputStream(uri), "UTF-8").contains("Featured: JESUS and Matthew"));
    }

    @Test
    public void aFeaturedPlaylistShowsItsItemsReadOnlyAndPlaysThem() {
        KoloMainActivity main = main();
        DBContent.getInstance().saveDownload(main, "JESUS", "English", "529-jesus", null, "http://x/529-jesus.mp4", 2);
        DBContent.getInstance().setDownloadStatusByRefId(main, "529-jesus", DownloadStatus.STATUS_QUEUED);
        ListView list = playlists(main);
        list.performItemClick(row(list, 1), 1, 1);
        PlaylistFragment playlist = Host.until(() -> main.getCurrentFragment() instanceof PlaylistFragment ? (PlaylistFragment) main.getCurrentFragment() : null);
        ListView items = Host.until(() -> playlist.getView() == null ? null : (ListView) playlist.getView().findViewById(R.id.playlist_list));
        Host.until(() -> items.getChildCount() == 2);
        assertEquals(View.GONE, playlist.getView().findViewById(R.id.edit_button).getVisibility());
        assertEquals("JESUS", ((TextView) items.getChildAt(0).findViewById(R.id.film_title)).getText().toString());
        assertEquals(View.VISIBLE, items.getChildAt(0).findViewById(R.id.download_indicator).getVisibility());
        assertEquals("Matthew 1", ((TextView) items.getChildAt(1).findViewById(R.id.download_name)).getText().toString());

        items.getChildAt(0).findViewById(R.id.play_button).performClick();
        // streaming on a metered network is confirmed, again once the stream's URL is fetched
        Dialog asked = ShadowDialog.getLatestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> ShadowDialog.getLatestDialog() != asked);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent player = Host.until(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());

        ((ViewGroup) items.getChildAt(1)).getChildAt(0).performClick(); // the row inside the list's drag wrapper
        AudioBibleFragment audio = Host.until(() -> main.getCurrentFragment() instanceof AudioBibleFragment ? (AudioBibleFragment) main.getCurrentFragment() : null);
        assertEquals("ENGESVN2DA", audio.getArguments().getString("dam_id"));
        assertEquals("Matt", audio.getArguments().getString("book_id"));
        assertEquals(1, audio.getArguments().getInt("chapter_number"));
    }

    /** Runs the app from its launcher through the first region to the main screen. */
    static KoloMainActivity main() {
        Host.launch();
        Activity regions = Host.follow();
        ListView list = regions.findViewById(R.id.stockconfigslist);
        int first = Host.until(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i) instanceof ConfigurationListItem) {
                    return i;
                }
            }
            return null;
        });
        list.performItemClick(list.getChildAt(first), first, list.getItemIdAtPosition(first));
        Host.follow();
        return (KoloMainActivity) Host.follow();
    }

    /** Opens Playlists from the drawer and gives its list. */
    static ListView playlists(KoloMainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_playlists, 0);
        return Host.until(() -> (ListView) main.findViewById(R.id.playlist_selection_list));
    }

    static List<String> titles(ListView list) {
        Host.until(() -> true);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(R.id.playlist_title) != null ? v.findViewById(R.id.playlist_title) : v.findViewById(R.id.header);
            titles.add((t != null ? t : (TextView) v).getText().toString());
        }
        return titles;
    }

    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Types the text into the showing dialog's field and presses its positive button. */
    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void press(int which) {
        Host.until(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        Host.until(() -> true);
    }
}
