/*
 * Exercises the Recent activity list. played inserts playback rows as the players do,
 * recentActivity signs in and opens the screen from the drawer, titles reads the visible rows top
 * first, and stored counts the rows left in the provider. The test checks newest-first order,
 * selection by tap, delete with Undo from the snackbar, and a delete that becomes permanent once
 * the snackbar times out.
 */
package org.elretia.kololibrary.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.elretia.kololibrary.KoloMainActivity;
import org.elretia.kololibrary.R;
import org.elretia.kololibrary.SignInTest;
import org.elretia.kololibrary.gcm.database.GcmContract;
import org.elretia.koloworld.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Recent activity: the playbacks newest first, a tap that selects, delete with Undo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecentActivityTest {

    /** Records a playback as the players do, a moment after the one before. */
    static void played(Context context, String refId, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("iconUri", "http://127.0.0.1/files/images/" + refId + ".png");
        // Stamped with the host clock, so two calls within the same millisecond would tie without
        // the pause below.
        values.put("timePresented", System.currentTimeMillis());
        values.put("refId", refId);
        values.put("locationLat", 0);
        values.put("locationLng", 0);
        context.getContentResolver().insert(GcmContract.getMinistryEventsUri(), values);
        // the next one's time differs, on the host's clock and on Robolectric's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in from the main screen and opens Recent activity from the drawer: its list. */
    static RecyclerView recentActivity(KoloMainActivity main, String name) {
        SignInTest.signIn(main, name);
        SignInTest.drawer(main, R.id.nav_submit_activity);
        return (RecyclerView) main.findViewById(R.id.recent_playbacks_list);
    }

    /** The titles that the list shows, top first. */
    static List<String> titles(RecyclerView list) {
        Host.until(() -> true);
        List<String> titles = new ArrayList<>();
        // Reads only the children that are laid out, which covers the two rows these tests use.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tracked_playback_title)).getText().toString());
        }
        return titles;
    }

    static int stored() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(GcmContract.getMinistryEventsUri(), null, null, null, null)) {
            // Counts every row in the provider, whatever the list shows.
            return cursor.getCount();
        }
    }

    @Test
    public void playbacksNewestFirst_aTapSelects_deleteCanBeUndone() {
        KoloMainActivity main = Host.mainScreen();
        played(main, "529-jesus", "JESUS");
        played(main, "529-magdalena", "Magdalena");
        RecyclerView list = recentActivity(main, "lucia");
        // The lambda yields null until both rows appear, so the assertion compares the full list.
        assertEquals(List.of("Magdalena", "JESUS"), Host.until(() -> titles(list).size() == 2 ? titles(list) : null));

        // Selects the second row, the older playback.
        list.getChildAt(1).performClick();
        Host.until(() -> true);
        assertTrue(Host.show(main, "recent-selected").contains("1 selected"));

        // Delete hides the row at once, and Undo brings it back in its place.
        main.findViewById(R.id.context_delete).performClick();
        assertEquals(List.of("Magdalena"), titles(list));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(List.of("Magdalena", "JESUS"), titles(list));

        // Now the top row, the newer playback, is selected and deleted.
        list.getChildAt(0).performClick();
        Host.until(() -> true);
        main.findViewById(R.id.context_delete).performClick();
        // the snackbar times out: the playback goes for good
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the timeout only the older title is shown and the provider holds one row, so the
        // delete reached storage.
        assertEquals(List.of("JESUS"), titles(list));
        assertEquals(1, stored());
    }
}
