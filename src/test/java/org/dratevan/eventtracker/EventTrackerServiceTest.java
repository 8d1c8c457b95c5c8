/*
 * Checks that EventTrackerService posts the reports put into it to MockEventTrackerNetwork. That
 * network's posted list is shared between tests, so each delivery test clears it first. One test
 * covers a runner that has already stopped itself before any client binds. Another blocks the
 * queue file so that it cannot be opened. The last checks that EventTracker copies its person id
 * into each new play report.
 */
package org.dratevan.eventtracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.elretia.koloworld.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play reports' delivery: EventTrackerService posts what is queued to its network. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerServiceTest {

    @Test
    public void aReportQueuedAfterTheRunnerFoundNoClientIsStillDelivered() throws InterruptedException {
        List<EventReport> posted = MockEventTrackerNetwork.getInstance().getPostedEventReports();
        posted.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTrackerService.class);
        EventTrackerService service = Robolectric.buildService(EventTrackerService.class, intent).create().get();
        // With nothing queued and no client yet, the runner stops itself and ends.
        Host.until(() -> shadowOf(service).isStoppedBySelf());
        // Gives the stopped runner time to end, so that put must start delivery again rather than
        // reach a loop that is still running.
        Thread.sleep(200);

        service.onBind(intent);
        PlayEventReport report = EventTracker.getInstance().createPlayEventReport("529-jesus", "s-529-jesus", true);
        service.put(report);
        Host.until(() -> posted.contains(report));
        // Exactly one post, so the report is not sent twice.
        assertEquals(1, posted.size());
    }

    @Test
    public void aReportIsDeliveredWhenTheQueueFileCannotBeOpened() {
        List<EventReport> posted = MockEventTrackerNetwork.getInstance().getPostedEventReports();
        posted.clear();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "EventTrackerService.queue");
        file.delete();
        // A directory at the queue file's path keeps the service from opening that path as a file,
        // so delivery has to go on without it.
        file.mkdir();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTrackerService.class);
        EventTrackerService service = Robolectric.buildService(EventTrackerService.class, intent).create().get();
        service.onBind(intent);
        PlayEventReport report = EventTracker.getInstance().createPlayEventReport("529-jesus", "s-529-jesus", true);
        service.put(report);
        Host.until(() -> posted.contains(report));
    }

    @Test
    public void aPlayReportCarriesThePersonIdSet() {
        EventTracker tracker = EventTracker.getInstance();
        tracker.setTheKeyGrPersonId("gr-person-1");
        try {
            PlayEventReport report = tracker.createPlayEventReport("529-jesus", "s-529-jesus", true);
            assertEquals("gr-person-1", report.getCustomFields().get("theKeyGrPersonId"));
        } finally {
            // The tracker is a singleton, so the id is cleared in finally to keep it out of other
            // tests' reports.
            tracker.setTheKeyGrPersonId(null);
        }
    }
}
