package com.mivorio.dev230101.app214419;

/**
 * Receives the result of a {@link StreamInfoTask} on the main thread.
 */
public interface StreamInfoCallback {

    /**
     * @param metadata the stream's figures, or {@link TrackMetadata#empty()} when they could not
     *                 be read
     */
    void onStreamInfo(TrackMetadata metadata);
}
