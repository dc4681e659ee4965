package com.mivorio.dev710560.app779773;

/**
 * What the activities keep of a running track-info or metadata task: they only cancel it.
 * AsyncTask's own cancel(boolean) implements this.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
