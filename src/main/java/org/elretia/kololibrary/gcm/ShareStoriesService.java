/*
 * Decides when to show the notification that invites the user to share their stories. A start with
 * the "when appropriate" action shows it right away once five days have passed since the entry
 * time. Otherwise it sets a one-shot alarm that restarts the service with the network-check action
 * and the same extras. That later start shows the notification only if there is network. Tapping
 * the notification opens ShareStoriesActivity with the stories, and its "don't share" action sends
 * "action_dequeue_shares" to GcmService.
 */
package org.elretia.kololibrary.gcm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.elretia.kololibrary.GlobalResources;
import org.elretia.kololibrary.R;

public class ShareStoriesService extends Service {
    public static final String EXTRA_SHARE_INFOS = "share_infos";
    /**
     * Entry time in epoch milliseconds, turned into a Joda DateTime below.
     */
    public static final String EXTRA_TIME_OF_ENTRY = "time_of_entry";
    public static final String ACTION_SHOW_NOTIFICATION_WHEN_APPROPRIATE = "show_notif_when_appr";
    private static final String ACTION_SHOW_NOTIFICATION_IF_NETWORK = "show_notif_if_network";

    /**
     * A fixed id, so a new share notification replaces any earlier one instead of adding another.
     */
    public static final int NOTIFICATION_ID = 5;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<ShareInfo> shareInfos = intent.getParcelableArrayListExtra(EXTRA_SHARE_INFOS);
        if (intent.getAction().equals(ACTION_SHOW_NOTIFICATION_WHEN_APPROPRIATE)) {
            long timeOfEntry = intent.getExtras().getLong(EXTRA_TIME_OF_ENTRY);
            DateTime timeOfEntryDateTime = new DateTime(timeOfEntry);
            DateTime now = DateTime.now();
            if (now.isAfter(timeOfEntryDateTime.plusDays(5))) {
                showShareNotification(shareInfos);
            } else {
                // the alarm fires at the first noon after the five days: that day's, or the next
                // day's once that day's has passed
                DateTime nextAlarmTime = getNoonOfDay(timeOfEntryDateTime.plusDays(5));
                // For example, an entry on Monday at 15:00 gives a five-day point of Saturday at
                // 15:00. Saturday's noon is earlier than that, so the alarm is set for Sunday at
                // 12:00.
                if (nextAlarmTime.isBefore(timeOfEntryDateTime.plusDays(5))) {
                    nextAlarmTime = getNoonOfDay(nextAlarmTime.plusDays(1));
                }

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(this, ShareStoriesService.class);
                // Copying every extra carries the share list and the entry time into the alarm's
                // start of the service.
                alarmIntent.putExtras(intent.getExtras());
                alarmIntent.setAction(ACTION_SHOW_NOTIFICATION_IF_NETWORK);
                PendingIntent pendingIntent = PendingIntent.getService(this, 1, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

                // An RTC alarm does not wake the device; it fires the next time the device is
                // awake after that time.
                alarmManager.set(AlarmManager.RTC, nextAlarmTime.getMillis(), pendingIntent);

                stopSelf();
            }
        } else if (intent.getAction().equals(ACTION_SHOW_NOTIFICATION_IF_NETWORK)) {
            if (GlobalResources.checkForNetworkConnectivity(this)) {
                Log.d("asdf", "there is network, showing notification");
                showShareNotification(shareInfos);
            } else {
                Log.d("asdf", "no network, will wait for next retry by sync");
            }
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    private static DateTime getNoonOfDay(DateTime dateTime) {
        // Only hours, minutes and seconds are set; the milliseconds stay as they were in the
        // input.
        return dateTime.withHourOfDay(12).withMinuteOfHour(0).withSecondOfMinute(0);
    }

    private void showShareNotification(ArrayList<ShareInfo> shareInfos) {
        Intent activityIntent = new Intent(this, ShareStoriesActivity.class);
        activityIntent.putParcelableArrayListExtra(ShareStoriesActivity.EXTRA_SHARE_INFOS, shareInfos);

        // The count picks the plural form of both the title and the text, and the text also shows
        // the number.
        int storiesCount = shareInfos.size();
        Intent buttonIntent = new Intent(this, GcmService.class);
        buttonIntent.setAction("action_dequeue_shares");

        String title = getResources().getQuantityString(R.plurals.share_your_stories, storiesCount);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notif_small_kolo)
                .setColor(getResources().getColor(R.color.kolo_brown))
                .setContentText(getResources().getQuantityString(R.plurals.you_can_share_your_x_stories, storiesCount, storiesCount))
                .setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT))
                .addAction(R.drawable.ic_notif_action_cancel,
                        getString(R.string.dont_share),
                        PendingIntent.getService(this, 0, buttonIntent, PendingIntent.FLAG_ONE_SHOT))
                .setPriority(Notification.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setShowWhen(false)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    }
}
