/*
 * Sends one event report and says whether retrying could help.
 */
package org.dratevan.eventtracker;

interface EventTrackerNetwork
{
    enum PostResult
    {
        SUCCESS,
        UNRECOVERABLE_ERROR,
        RECOVERABLE_ERROR
    }

    PostResult postEventReport(EventReport report);
}
