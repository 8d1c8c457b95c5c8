/*
 * Robolectric tests of story sharing: when the share reminder shows, dropping queued shares, the
 * finish screen's WhatsApp and Facebook shares, and offline shares that wait for the sync. The
 * helpers run in order. installWhatsApp makes an ACTION_SEND target resolvable, finishScreen ticks
 * both share boxes and opens Finish, and share accepts the Facebook login dialog and returns the
 * intent the share screen sent. The static Facebook AccessToken outlives a test, so the sharing
 * tests clear it first.
 */
package org.elretia.kololibrary.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.util.Pair;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Collections;

import org.elretia.kololibrary.R;
import org.elretia.koloworld.Host;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sharing: the finish screen's share choices, the shares that wait in the queue offline, their
 * reminder, and "Don't share".
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStoriesTest {

    /**
     * Builds the intent the reminder service receives: the entry time in epoch millis and one
     * ShareInfo. The singleton list is copied into an ArrayList because
     * putParcelableArrayListExtra takes only an ArrayList.
     */
    private static Intent reminder(Context context, DateTime entry) {
        return new Intent(context, ShareStoriesService.class).setAction(ShareStoriesService.ACTION_SHOW_NOTIFICATION_WHEN_APPROPRIATE)
                .putExtra(ShareStoriesService.EXTRA_TIME_OF_ENTRY, entry.getMillis())
                .putParcelableArrayListExtra(ShareStoriesService.EXTRA_SHARE_INFOS,
                        new ArrayList<>(Collections.singletonList(new ShareInfo("A film night", null, false, true))));
    }

    @Test
    public void theReminderShowsFiveDaysAfterTheEntryElseWaitsForTheFirstNoonAfterThem() {
        // The test starts the service twice, once with an entry too recent for the reminder and
        // once with one old enough.
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // Example: an entry yesterday at 15:00 reaches five days four days from now at 15:00, so
        // the next noon is the day after at 12:00. That is inside the one-day window checked
        // below.
        DateTime entry = DateTime.now().minusDays(1);
        Robolectric.buildService(ShareStoriesService.class, reminder(app, entry)).create().startCommand(0, 1);
        // One day is too soon, so no notification is posted; an alarm is scheduled instead.
        assertNull(shadowOf(notifications).getNotification(ShareStoriesService.NOTIFICATION_ID));
        DateTime alarm = new DateTime(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals(12, alarm.getHourOfDay());
        assertEquals(0, alarm.getMinuteOfHour());
        // A 24-hour window from entry+5 days to entry+6 days holds one noon, so this pins the
        // alarm to the first noon after five days.
        assertFalse(alarm.isBefore(entry.plusDays(5)) || alarm.isAfter(entry.plusDays(6)));

        // Six days is past five, so the notification is posted at once; the new startId keeps this
        // a separate start.
        Robolectric.buildService(ShareStoriesService.class, reminder(app, DateTime.now().minusDays(6))).create().startCommand(0, 2);
        assertNotNull(shadowOf(notifications).getNotification(ShareStoriesService.NOTIFICATION_ID));
    }

    @Test
    public void dontShareDropsEveryWaitingShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GcmService gcm = GcmSyncTest.service(app);
        GcmSyncTest.signIn(app, gcm, "hana");
        for (int i = 0; i < 2; i++) {
            // Made twice, so two shares wait in the queue.
            StoryInfoState state = GcmSyncTest.story(app, "", false, new ArrayList<Pair<String, Integer>>());
            // a story with neither text nor photo has nothing to upload, only its share
            state.setIsStoryUploaded(true);
            // Both uploads are marked done, so the queue holds only the Facebook share.
            state.setAreMeasurementsUploaded(true);
            state.setNeedsToShareToFacebook(true);
            gcm.addStoryInfoToQueue(state);
        }
        Host.until(gcm::hasUploadTaskPending);
        Thread.sleep(200);

        // Called directly on the instance that holds the queue, so the check below sees its effect
        // without running the looper.
        gcm.onStartCommand(new Intent(app, GcmService.class).setAction(GcmService.ACTION_DEQUEUE_SHARES), 0, 1);
        // Both queued shares are gone, not just one.
        assertFalse(gcm.hasUploadTaskPending());
    }

    /** Puts WhatsApp on the device: an activity of its package that takes ACTION_SEND. */
    private static void installWhatsApp(Context context) {
        // The package and class are registered with Robolectric's package manager so that the app
        // can resolve them.
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        // Implicit ACTION_SEND lookups that ask for default activities match only filters with
        // CATEGORY_DEFAULT, so without it WhatsApp would not be offered.
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(whatsApp, send);
    }

    /** Fills the wizard's Info with the share choices, takes "story only" and opens Finish. */
    private static Activity finishScreen(Activity story) {
        ((CheckBox) story.findViewById(R.id.make_story_info_share_facebook)).setChecked(true);
        ((CheckBox) story.findViewById(R.id.make_story_info_share_whatsapp)).setChecked(true);
        // Idling the looper once lets the click's move to the next step run before the groups list
        // is read.
        story.findViewById(R.id.make_story_info_next).performClick();
        Host.until(() -> true);
        ViewGroup groups = story.findViewById(R.id.measurement_groups_holder);
        // The last child of the groups holder is clicked, and the activity that click starts is
        // returned.
        groups.getChildAt(groups.getChildCount() - 1).performClick();
        return Host.follow();
    }

    /** The share screen at work: logs in to Facebook when it asks, and gives what it sent to WhatsApp. */
    private static Intent share(Activity shareScreen) {
        // Polls until the newest dialog is an AlertDialog, the Facebook login prompt, then returns
        // that dialog.
        Dialog facebook = Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
        ((AlertDialog) facebook).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(shareScreen::isFinishing);
        // getNextStartedActivity removes the intent it returns, so later calls see only activities
        // started after it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theFinishScreensShareChoicesShareToWhatsAppAndFacebook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the token left by earlier tests, so publish_actions at the end can only come from
        // this share's login.
        AccessToken.setCurrentAccessToken(null);
        installWhatsApp(app);
        GcmService gcm = GcmSyncTest.service(app);
        GcmSyncTest.signIn(app, gcm, "nia");
        Activity story = MakeStoryTest.wizard(app);
        ((EditText) story.findViewById(R.id.make_story_info_description)).setText("Forty people watched");
        MakeStoryTest.pickFromGallery(story);
        Activity finish = finishScreen(story);

        finish.findViewById(R.id.make_story_finish_next).performClick();
        // Host.follow brings up the share screen, and share logs in and returns what went to
        // WhatsApp.
        Intent sent = share(Host.follow());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Forty people watched", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The photo travels as a content URI of the app's FileProvider authority, not as a file
        // path.
        assertEquals("org.elretia.koloworld.share_file_provider",
                ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
    }

    @Test
    public void offlineTheSharesWaitInTheQueueAndEachMarksTheStoryShared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccessToken.setCurrentAccessToken(null);
        installWhatsApp(app);
        GcmService gcm = GcmSyncTest.service(app);
        GcmSyncTest.signIn(app, gcm, "omar");
        // The active network is saved so that it can be restored; setting it to null makes the
        // device look offline.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // neither text nor photo: the story is not uploaded, only its shares wait
        Activity story = MakeStoryTest.wizard(app);
        // The story has neither text nor photo, so only its shares are queued.
        MakeStoryTest.finish(finishScreen(story), story);
        Host.until(gcm::hasUploadTaskPending);

        // back online, the sync runs
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Counts the story POSTs so far, so that the check after the sync can show it posted none.
        int stories = GcmSyncTest.count("POST stories");
        Thread sync = Host.sync();
        // Each getNextStartedService call removes one started-service intent. Intents without
        // share infos are skipped until the reminder's intent appears.
        Intent reminder = Host.until(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && started.hasExtra(ShareStoriesService.EXTRA_SHARE_INFOS) ? started : null;
        });
        assertEquals(stories, GcmSyncTest.count("POST stories"));
        // the reminder's tap opens the share screen with the waiting shares
        Intent tap = new Intent(app, ShareStoriesActivity.class).putParcelableArrayListExtra(ShareStoriesActivity.EXTRA_SHARE_INFOS,
                reminder.<ShareInfo>getParcelableArrayListExtra(ShareStoriesService.EXTRA_SHARE_INFOS));
        assertEquals("com.whatsapp", share(Host.start(tap)).getPackage());
        // Joins the sync thread before checking that the queue has emptied.
        Host.until(() -> !sync.isAlive());
        assertFalse(gcm.hasUploadTaskPending());
    }
}
