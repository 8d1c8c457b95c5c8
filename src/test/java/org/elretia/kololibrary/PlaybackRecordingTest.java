package org.elretia.kololibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.elretia.kololibrary.configuration.KoloMedia;
import org.elretia.kololibrary.configuration.KoloMediaAndLanguage;
import org.elretia.kololibrary.gcm.database.GcmContract;
import org.elretia.koloworld.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Recorded playbacks: each video and audio Bible play inserts a ministry event through
 * GcmContentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRecordingTest {

    /** The recorded event of the refId, once it is there: title, icon, time and location. */
    private static String event(String refId) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(GcmContract.getMinistryEventsUri(),
                null, "refId=?", new String[]{refId}, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            assertTrue(Math.abs(System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("timePresented"))) < 60000);
            return cursor.getString(cursor.getColumnIndex("title")) + " | " + cursor.getString(cursor.getColumnIndex("iconUri"))
                    + " | " + cursor.getDouble(cursor.getColumnIndex("locationLat")) + "," + cursor.getDouble(cursor.getColumnIndex("locationLng"));
        }
    }

    @Test
    public void aVideoPlayIsRecorded() {
        KoloMainActivity main = Robolectric.buildActivity(KoloMainActivity.class).setup().get();
        Host.until(() -> true);
        KoloMedia video = new KoloMedia();
        video.id = "529-jesus";
        video.name = "JESUS";
        video.mediaType = 1;
        video.thumbnailUrl = "http://127.0.0.1/files/images/jesus.png";
        VideoUtils.openVideoOrShowAdditionalLanguages(main, VideoUtils.Action.PLAY, null,
                new KoloMediaAndLanguage(video, null), null);
        // the title can be downloaded, so the app asks first: stream it
        ShadowDialog.getLatestDialog().findViewById(R.id.button_stream).performClick();
        // on a metered network it warns of the bandwidth: stream all the same, again once the stream's URL is fetched
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> ShadowDialog.getLatestDialog() != asked);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // no location fix: 0,0
        assertEquals("JESUS | http://127.0.0.1/files/images/jesus.png | 0.0,0.0", Host.until(() -> event("529-jesus")));
        // once: the round that fetched the URL presented nothing
        try (Cursor cursor = main.getContentResolver().query(GcmContract.getMinistryEventsUri(), null, "refId=?", new String[]{"529-jesus"}, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void anAudioBiblePlayIsRecorded() throws Exception {
        // the player starts the service, as Android runs a startService, then binds it and picks a chapter
        AudioBibleService service = Robolectric.buildService(AudioBibleService.class).create().startCommand(0, 1).get();
        IBibleService.Stub.asInterface(service.onBind(new Intent())).setChapter("ENGESVN2DA", "John", 1);
        String event = Host.until(() -> event(GlobalResources.getAudioRefId("ENGESVN2DA", "John", 1)));
        assertTrue(event, event.startsWith("John 1 | android.resource://"));
        // the icon is the app's ministry-event drawable, by the number the service holds
        int icon = Integer.parseInt(Uri.parse(event.split(" \\| ")[1]).getLastPathSegment());
        assertEquals("drawable/ic_ministry_event", service.getResources().getResourceTypeName(icon)
                + "/" + service.getResources().getResourceEntryName(icon));
    }
}
