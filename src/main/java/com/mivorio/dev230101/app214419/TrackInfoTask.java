package com.mivorio.dev230101.app214419;

/**
 * A lookup of a track's info, run off the main thread. Implemented by the AsyncTask subclasses
 * {@link StreamInfoTask}, {@link AssetInfoTask} and {@link RemoteInfoTask}.
 */
public interface TrackInfoTask {

    /**
     * Stops the lookup; its callback is then not called.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
