/*
 * Single-method callback through which a tag lookup hands back title, artist, album and year
 * together.
 */
package com.mivorio.dev230101.app214419;

/**
 * Receives the tags read by an {@link AssetInfoTask} or a {@link RemoteInfoTask} on the main
 * thread. A missing tag is an empty string.
 */
public interface TagInfoCallback {

    void onTagInfo(String title, String artist, String album, String year);
}
