/*
 * A plain mutable record of one cached track's state, copy path, stored position and pin flag,
 * with one shared instance that stands for every absent entry.
 */
package com.mivorio.dev230101.app214419;

/**
 * One entry of an AudioCacheMap: the state of a track and, once downloaded, the path of its copy.
 */
public class CacheItem {

    /**
     * Download and playback states of a cached track.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * Created once when the class loads, so every call to empty() hands back this same object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while a finished download is recorded at cachedPath.
     */
    public boolean downloaded;
    /**
     * Starts at NONE; nothing in this class moves it, so callers set each later state.
     */
    public CacheState status = CacheState.NONE;
    /**
     * Absolute path of the downloaded copy, "" when none was assigned.
     */
    public String cachedPath = "";
    /**
     * Stored playback position.
     */
    public int progress;
    /**
     * Pinned items are never evicted to make room.
     */
    public boolean pinned;

    /**
     * Shared stand-in returned for unknown keys; it is not to be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
