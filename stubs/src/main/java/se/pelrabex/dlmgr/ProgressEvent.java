// Stand-in for the maker's download manager library (se.pelrabex.dlmgr), which cannot be had here.
package se.pelrabex.dlmgr;

import java.time.Duration;

/**
 * Progress of all files together: percent of the bytes, the speed as text and the estimated time
 * left. The last event of a run is a finished one.
 */
public class ProgressEvent {

    private final int percent;
    private final String speed;
    private final Duration estimatedTimeRemaining;
    private final boolean finished;

    public ProgressEvent(int percent, String speed, Duration estimatedTimeRemaining, boolean finished) {
        this.percent = percent;
        this.speed = speed;
        this.estimatedTimeRemaining = estimatedTimeRemaining;
        this.finished = finished;
    }

    public int getPercent() {
        return percent;
    }

    public String getSpeed() {
        return speed;
    }

    public Duration getEstimatedTimeRemaining() {
        return estimatedTimeRemaining;
    }

    public boolean isFinished() {
        return finished;
    }
}
