/*
 * Serves one tone over a local HTTP server, saves a two-track playlist pointing at it, and
 * launches the screen so the saved list is loaded rather than expanded. Tests choose context-menu
 * entries only by group number, with item id 0 for the first row: group 11 downloads the track and
 * plays it, and group 19 removes the download. The other test reopens the screen to check two
 * things: a cache entry whose file has vanished is marked not downloaded, and a leftover PLAYING
 * entry is reset to STOPPED.
 */
package com.mivorio.dev230101.app214419;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The screen's download entries (context-menu groups 11 and 19) on a saved list with a web track.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardDownloadTest {
    /**
     * The body the server sends; downloaded files are compared byte for byte against it.
     */
    private static final byte[] SOUND = "RIFF a short web tone".getBytes();
    private HttpServer server;
    private String url;
    private Host host;
    private Audio20782 activity;

    @Before
    public void launchWithAWebTrack() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The exact length is sent, so the response carries a fixed-length body.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
        // External storage is reported mounted before the host and screen start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Uses the file name the screen loads at launch, written fresh so it isn't stale. The
        // second URL differs only by its query, which gives the cache two separate entries.
        Playlist saved = new Playlist.PlaylistBuilder("Audio20782/playlist_0", "Soundboard")
                .addTracks(new String[]{url, url + "?other"}, new String[]{"Web tone", "Other tone"}, null, null).build();
        new Playlist.PlaylistFile(saved).write(host.app, "Audio20782_playlist.json");
        activity = host.launch();
    }

    @After
    public void close() {
        Host.endProcess();
        // Stops the server at once, with no delay for open exchanges.
        server.stop(0);
    }

    private void leaveAndOpenAgain() {
        // Takes the activity through its whole lifecycle to destroy and starts a new one, while
        // the host's services and their caches stay alive.
        host.controller.userLeaving().pause().stop().destroy();
        activity = host.launch();
    }

    private void select(int group) {
        // A standalone menu item carrying only the group and item id 0 is fed to the screen's
        // handler. settle then waits for the download and playback to finish.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, 0, 0, "entry"));
        host.settle();
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFileAndRemoveDeletesIt() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        select(11);
        // The cache service reports where it stored the download; that file must hold exactly what
        // the server sent.
        String path = cache.getCachedPath(url);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).status);

        // The play request named a list the player didn't hold: it was loaded, then played
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Web tone", player.getCurrentItem().title);
        assertFalse("plays from the cache", player.isStreaming());

        select(19);
        // Group 19 deletes the cached file, and the entry goes back to READY.
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).status);
    }

    @Test
    public void openingAgainSyncsTheCacheWithStorageAndThePlayer() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        select(11);
        // Deleting the file behind the cache's back and forcing the other entry to PLAYING leaves
        // two mismatches for the reopened screen to reconcile.
        assertTrue(new File(cache.getCachedPath(url)).delete());
        cache.setItemStatus(url + "?other", CacheItem.CacheState.PLAYING);
        leaveAndOpenAgain();
        assertFalse(cache.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(url + "?other").status);

        Host.row(activity, 0).performClick();
        host.settle();
        AudioService player = host.service(SoundboardService.class);
        assertTrue(player.isPlaying());
        // With the cached file gone, the tapped track streams from the server.
        assertTrue("plays the web source", player.isStreaming());
    }
}
