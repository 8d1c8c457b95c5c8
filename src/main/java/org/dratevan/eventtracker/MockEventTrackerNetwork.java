package org.dratevan.eventtracker;

import java.util.LinkedList;
import java.util.List;

/**
 * A class that simulates a server endpoint.
 */
public class MockEventTrackerNetwork implements EventTrackerNetwork {

    /**
     * Instance of this singleton class
     */
    private static MockEventTrackerNetwork instance;

    /**
     * List of EventReports that have been posted
     */
    private List<EventReport> postedEventReports = new LinkedList<>();

    /**
     * @return Return the singleton instance of the EventTrackerNetwork
     */
    public static MockEventTrackerNetwork getInstance() {
        // Created lazily on first use and shared, so posts recorded in one test remain until
        // clearPostedEventReports is called.
        if (instance == null) {
            instance = new MockEventTrackerNetwork();
        }
        return instance;
    }

    @Override
    public PostResult postEventReport(EventReport eventReport) {
        // Always reports success, so the runner removes each item after one post and never
        // retries.
        postedEventReports.add(eventReport);
        return PostResult.SUCCESS;
    }

    public List<EventReport> getPostedEventReports() {
        // Returns the live list, not a copy.
        return postedEventReports;
    }

    public void clearPostedEventReports() {
        postedEventReports.clear();
    }
}
