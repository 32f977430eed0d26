/*
 * Tests Playlist's own rules without services: cursor moves under each repeat mode, identity by
 * id, the Parcel round trip of an AudioItem, and writing then reading a playlist file. Each test
 * builds its own lists, so nothing is shared between tests.
 */
package com.mivorio.dev230101.app214419;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the playlist jobs rest on: the cursor, identity, and the item and file round trips.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three tracks, a, b and c, titled A, B and C. The repeat mode is set on the field after
     * building.
     */
    private static Playlist threeTracks(Playlist.RepeatMode mode) {
        Playlist playlist = new Playlist.PlaylistBuilder("list", "List")
                .addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"}, null, null)
                .build();
        playlist.repeatMode = mode;
        return playlist;
    }

    @Test
    public void cursorAtTheEndsFollowsTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // With OFF, next from the last index 2 returns false and leaves the cursor at 2. previous
        // from 0 likewise returns false and stays at 0.
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps around: next goes from 2 to 0, and previous goes from 0 back to 2.
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats only for TRACK_ENDED; with MANUAL the cursor moves on from 1 to 2.
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals("a track that ended plays again", 1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("the user moves on", 2, one.getCurrentIndex());

        // Index 7 is past the end of three tracks, so the cursor becomes -1 rather than clamping.
        one.setCurrentIndex(7);
        assertEquals("an index past the end sets no track", -1, one.getCurrentIndex());
    }

    @Test
    public void sameAsComparesIds() {
        Playlist a = threeTracks(Playlist.RepeatMode.OFF);
        // The id "list" is shared but the name differs. isSameAs compares only ids, and null never
        // matches.
        Playlist b = new Playlist.PlaylistBuilder("list", "Other name").build();
        assertTrue(a.isSameAs(b));
        b.id = "other";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // A loopback http URL counts as a web URL; as a live stream, the item is not downloadable.
        AudioItem item = new AudioItem("http://127.0.0.1/s", "Title", "Text", AudioItem.Type.LIVE_STREAM);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading has to start from position 0 after writing.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        assertTrue(copy.type.isLiveStream());
        assertTrue(copy.isWebUrl());
        assertFalse(copy.isDownloadable());
    }

    @Test
    public void fileRoundTripKeepsEveryComparedField() throws Exception {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // These fields must survive the file besides the items.
        playlist.ownerClassName = Audio20782.class.getName();
        playlist.folder = "sounds";
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistFile(playlist).write(RuntimeEnvironment.getApplication(), "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(RuntimeEnvironment.getApplication(), "p.json");
        // The Playlist is rebuilt from the file's contents with the application as context.
        Playlist read = new Playlist(file, RuntimeEnvironment.getApplication());
        assertEquals(playlist.items, read.items);
        assertEquals(playlist.ownerClassName, read.ownerClassName);
        assertEquals(playlist.folder, read.folder);
        assertEquals(playlist.repeatMode, read.repeatMode);
        assertEquals(playlist.updatedTime, read.updatedTime);
        assertEquals(1, read.getCurrentIndex());
        // write stamps savedAtMillis; this is the field PlaylistManagerTest backdates to make a
        // saved list stale.
        assertTrue(file.savedAtMillis > 0);
    }
}
