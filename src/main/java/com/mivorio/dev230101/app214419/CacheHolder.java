/*
 * Declares only the callback through which status changes of cache items are reported, each keyed
 * by a string.
 */
package com.mivorio.dev230101.app214419;

/**
 * Holder of an audio cache whose item states can be watched.
 */
public interface CacheHolder {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
