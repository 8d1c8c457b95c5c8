package org.dratevan.eventtracker;

/**
 * An EventReport with fields unique to a video playing in a video player.
 */
public class PlayEventReport extends EventReport {

    /**
     * The representation of elapsed time in milliseconds of the video they viewed.
     * It does not include time where a user paused the player for any arbitrary amount of time.
     */
    private long playTimeAccumulatorInMilliseconds;

    /**
     * A timestamp of position in the video in milliseconds when the user started viewing the video.
     */
    private long playStartedTimeInMilliseconds;

    /**
     * Every play report posts to the video play resource, so callers only set the play times.
     */
    PlayEventReport() {
        super(Constants.TRACKER_SERVICE_VIDEO_PLAY_EVENT_RESOURCE);
    }

    /**
     * Time actually played, in milliseconds; time spent paused is not counted.
     */
    long getPlayTimeAccumulatorInMilliseconds() {
        return playTimeAccumulatorInMilliseconds;
    }

    void setPlayTimeAccumulatorInMilliseconds(long playTimeAccumulatorInMilliseconds) {
        this.playTimeAccumulatorInMilliseconds = playTimeAccumulatorInMilliseconds;
    }

    /**
     * Position in the video, in milliseconds, at which viewing began.
     */
    long getPlayStartedTimeInMilliseconds() {
        return playStartedTimeInMilliseconds;
    }

    void setPlayStartedTimeInMilliseconds(long playStartedTimeInMilliseconds) {
        this.playStartedTimeInMilliseconds = playStartedTimeInMilliseconds;
    }

    @Override
    public String toString() {
        return "PlayEventReport - " + super.toString() +
                ", playStartedTimeInMilliseconds: " + playStartedTimeInMilliseconds +
                ", playTimeAccumulatorInMilliseconds: " + playTimeAccumulatorInMilliseconds;
    }
}
