/*
 * An EventReport set apart only by the share-event resource it passes to the base constructor.
 */
package org.dratevan.eventtracker;

/**
 * An EventReport for a share event.
 */
public class ShareEventReport extends EventReport {

    ShareEventReport() {
        super(Constants.TRACKER_SERVICE_SHARE_EVENT_RESOURCE);
    }

    @Override
    public String toString() {
        return "ShareEventReport - " + super.toString();
    }
}
