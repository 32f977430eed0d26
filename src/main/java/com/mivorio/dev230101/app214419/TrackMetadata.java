/*
 * Plain holder for a stream's figures, filled field by field by StreamInfoTask.parse, with one
 * shared instance that stands for failure.
 */
package com.mivorio.dev230101.app214419;

/**
 * Figures of a Shoutcast stream, as its status page gives them.
 */
public class TrackMetadata {

    /**
     * Its figures are 0 and its title "" like any fresh instance, so only identity tells it apart
     * from a real reading of an offline stream.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /**
     * 1 while the source is connected, 0 while the stream is offline.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    /**
     * Package-private so parse can set it directly; other code reads it through getSongTitle.
     */
    String songTitle = "";

    /**
     * The song now playing; "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one instance that stands for no data; callers compare with it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
