/*
 * Tests the three background lookups behind track info. StreamInfoTask fetches a live stream's
 * status page from a local HTTP server and parses its comma-separated figures, while AssetInfoTask
 * and RemoteInfoTask read tags through the shadow retriever. Each task is executed, then finish
 * waits for its background work and idles the main looper, which runs the callback that fills
 * metadata or tags. A server exists only in the stream tests and is stopped after each test.
 */
package com.mivorio.dev230101.app214419;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private TrackMetadata metadata;
    private String[] tags;

    @After
    public void tearDown() {
        // Only streamInfo creates a server, so the other tests leave it null.
        if (server != null) server.stop(0);
    }

    /**
     * Waits for the task's background work, then runs its delivery on the main thread.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get returns once the background work is done, but the result is delivered on the main
        // looper; without idle the callback field would still be unset.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves the status page on 127.0.0.1 with the code and body, and looks the stream up.
     */
    private TrackMetadata streamInfo(final int code, String body) throws Exception {
        final byte[] page = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 takes any free port, read back below to build the URL; a backlog of 0 leaves the
        // queue length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The task is given the ".../;stream.mp3" URL but only "/7.html" answers, so the task must
        // derive that status path itself.
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(code, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The callback stores the result in the field that streamInfo returns once finish has run.
        StreamInfoTask task = new StreamInfoTask(result -> metadata = result);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        finish(task);
        return metadata;
    }

    private void tagOf(DataSource source, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    @Test
    public void liveStreamFiguresComeFromItsStatusPage() throws Exception {
        // The figures come in the order current listeners, status, peak, max, unique, bitrate,
        // then the song title.
        TrackMetadata result = streamInfo(200, "<html><head></head><body>12,1,40,500,9,128,Band - Song</body></html>");
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song", result.getSongTitle());
    }

    @Test
    public void failingStatusPageGivesEmpty() throws Exception {
        // A non-200 reply gives the shared empty instance itself, not merely an equal one.
        assertSame(TrackMetadata.empty(), streamInfo(404, "<html><body>Not found</body></html>"));
    }

    @Test
    public void statusPageParsing() {
        // Upper-case tags still parse, and commas after the sixth figure stay in the title.
        TrackMetadata result = StreamInfoTask.parse("<HTML><BODY>3,0,7,100,2,64,Hello, World, Again</BODY></HTML>");
        assertEquals(0, result.status);
        assertEquals(64, result.bitrate);
        assertEquals("Hello, World, Again", result.getSongTitle());
        // A trailing comma with nothing after it gives an empty title, not the empty result.
        assertEquals("", StreamInfoTask.parse("<body>3,1,7,100,2,64,</body>").getSongTitle());

        // Too few figures, a non-number, no body tags and an empty string each give the empty
        // result.
        for (String garbled : new String[] {"<body>3,1,7,100,2</body>", "<body>3,one,7,100,2,64,Song</body>",
                "3,1,7,100,2,64,Song", ""}) {
            assertSame(garbled, TrackMetadata.empty(), StreamInfoTask.parse(garbled));
        }
    }

    @Test
    public void assetTagsComeFromTheRetriever() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/low_tone.wav");
        // The task is handed this same asset descriptor, so its lookup finds the tags registered
        // here.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        tagOf(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        tagOf(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        tagOf(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        AssetInfoTask task = new AssetInfoTask((title, artist, album, year) -> tags = new String[] {title, artist, album, year});
        task.execute(asset);
        finish(task);
        // The album has no tag and comes back as an empty string, not null.
        assertArrayEquals(new String[] {"Low", "Tone Maker", "", "2001"}, tags);
    }

    @Test
    public void remoteTagsComeFromTheRetriever() throws Exception {
        // The URL is only the key for the shadow retriever's tags; no server is started for it.
        String url = "http://127.0.0.1:1/tone.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        tagOf(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        RemoteInfoTask task = new RemoteInfoTask((title, artist, album, year) -> tags = new String[] {title, artist, album, year});
        task.execute(url);
        finish(task);
        // Only the album is tagged, so the other three come back as empty strings.
        assertArrayEquals(new String[] {"", "", "Tones", ""}, tags);
    }
}
