/*
 * Checks AudioCacheMap eviction: with room for two entries, a third entry pushes out the oldest
 * one that is not pinned, deletes its file and reports the deletion to the listener with its
 * success flag.
 */
package com.mivorio.dev230101.app214419;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastItsSizeTheOldestUnpinnedEntryGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (filename, path, success) ->
                deleted.add(filename + " " + success));
        File file = File.createTempFile("evicted", ".mp3");
        // "a" comes first and would be the oldest, so its pin is what makes "b" the entry that
        // goes.
        map.setPinned("a", true);
        map.setPath("b", file.getPath());
        map.setStatus("b", CacheItem.CacheState.DOWNLOADED);
        map.setStatus("c", CacheItem.CacheState.QUEUED);

        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("c"));
        assertFalse(file.exists());
        // Only "b" is reported, with true because its file existed and was deleted.
        assertEquals("[b true]", deleted.toString());
    }
}
