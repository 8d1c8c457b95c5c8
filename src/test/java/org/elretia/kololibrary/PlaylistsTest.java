package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.elretia.koloworld.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The playlists: the screen, a playlist's items, adding to one and importing one, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistsTest {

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
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void press(int which) {
        Host.until(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        Host.until(() -> true);
    }
}
