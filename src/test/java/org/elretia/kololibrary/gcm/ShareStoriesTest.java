package org.elretia.kololibrary.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;

import org.elretia.koloworld.Host;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sharing: the reminder of the shares that wait in the queue, and "Don't share".
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStoriesTest {

    private static Intent reminder(Context context, DateTime entry) {
        return new Intent(context, ShareStoriesService.class).setAction(ShareStoriesService.ACTION_SHOW_NOTIFICATION_WHEN_APPROPRIATE)
                .putExtra(ShareStoriesService.EXTRA_TIME_OF_ENTRY, entry.getMillis())
                .putParcelableArrayListExtra(ShareStoriesService.EXTRA_SHARE_INFOS,
                        new ArrayList<>(Collections.singletonList(new ShareInfo("A film night", null, false, true))));
    }

    @Test
    public void theReminderShowsFiveDaysAfterTheEntryElseWaitsForTheNextNoon() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        Robolectric.buildService(ShareStoriesService.class, reminder(app, DateTime.now().minusDays(1))).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification(ShareStoriesService.NOTIFICATION_ID));
        DateTime alarm = new DateTime(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        DateTime now = DateTime.now();
        assertEquals(12, alarm.getHourOfDay());
        assertEquals(0, alarm.getMinuteOfHour());
        assertFalse(alarm.isBefore(now) || alarm.isAfter(now.plusDays(1)));

        Robolectric.buildService(ShareStoriesService.class, reminder(app, DateTime.now().minusDays(6))).create().startCommand(0, 2);
        assertNotNull(shadowOf(notifications).getNotification(ShareStoriesService.NOTIFICATION_ID));
    }

    @Test
    public void dontShareDropsEveryWaitingShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GcmService gcm = GcmSyncTest.service(app);
        GcmSyncTest.signIn(app, gcm, "hana");
        for (int i = 0; i < 2; i++) {
            StoryInfoState state = GcmSyncTest.story(app, "", false, new ArrayList<Pair<String, Integer>>());
            // a story with neither text nor photo has nothing to upload, only its share
            state.setIsStoryUploaded(true);
            state.setAreMeasurementsUploaded(true);
            state.setNeedsToShareToFacebook(true);
            gcm.addStoryInfoToQueue(state);
        }
        Host.until(gcm::hasUploadTaskPending);
        Thread.sleep(200);

        gcm.onStartCommand(new Intent(app, GcmService.class).setAction(GcmService.ACTION_DEQUEUE_SHARES), 0, 1);
        assertFalse(gcm.hasUploadTaskPending());
    }
}
