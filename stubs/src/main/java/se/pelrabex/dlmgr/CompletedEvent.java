// Stand-in for the maker's download manager library (se.pelrabex.dlmgr), which cannot be had here.
package se.pelrabex.dlmgr;

/**
 * Tells how a download manager run ended.
 */
public class CompletedEvent {

    public enum Result {
        DOWNLOADED, FAILED, ABORTED
    }

    private final Result result;

    public CompletedEvent(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
