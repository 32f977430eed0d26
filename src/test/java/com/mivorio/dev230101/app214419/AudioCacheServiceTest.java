/*
 * Robolectric tests of AudioCacheService against a local HttpServer that serves an audio file, an
 * HTML page, a 404 and a transfer that stalls halfway. Local broadcasts are gathered into events
 * and errors. Robolectric does not run the services the cache starts, so helpers take each started
 * intent, call onHandleIntent on the test thread and then idle the main looper to deliver the
 * results. AsyncTasks run inline unless a test swaps the executor, and tearDown destroys every
 * cache service and stops the server.
 */
package com.mivorio.dev230101.app214419;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.mivorio.dev230101.app214419.extra.";
    /**
     * Served by /a.mp3 and compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = "ID3 fake mp3 bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /** STATUS_CHANGE states, and the actions of the other AudioCache and FileDownloader broadcasts. */
    private final List<String> events = new ArrayList<>();
    /**
     * ERROR_MESSAGE extras in arrival order, so a test can check that each message names its
     * reason.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Handshake with /slow.mp3: this one opens when the first part is out, and sendRest below lets
     * the rest go.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch sendRest = new CountDownLatch(1);
    /**
     * Kept so tearDown can destroy each service a test built.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps what follows the last dot, e.g. "...AudioCache.broadcast.DELETED" gives
            // "DELETED"; the downloader's actions get a prefix so its CANCELLED stays distinct.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (intent.getAction().contains("FileDownloader")) action = "DOWNLOADER_" + action;
            // A status change is recorded as the status it carries, so events mixes states and
            // broadcast names in one ordered list.
            events.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : action);
            if (action.equals("ERROR")) errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> reply(exchange, 200, "audio/mpeg", AUDIO));
        server.createContext("/page", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing", exchange -> reply(exchange, 404, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            // 3 MiB with a 2 MiB buffer: the second chunk waits until the test lets it go.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces all 3 MiB up front, so the downloader knows the length while only 2 MiB
            // have arrived.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 << 20]);
                out.flush();
                firstPartSent.countDown();
                // Waits at most 10 s, so a failing test cannot block the handler for good;
                // tearDown also releases it.
                sendRest.await(10, TimeUnit.SECONDS);
                out.write(new byte[1 << 20]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.CANCELLED")) {
            filter.addAction("com.mivorio.dev230101.app214419." + action);
        }
        // A broadcast carrying the default category only matches a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Tasks then run on the calling thread, so their work is done before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so nothing of this test may stay registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> cache : caches) {
            // Destroys every service built, including ones a test never stopped.
            cache.destroy();
        }
        // Releases a stalled /slow.mp3 handler before the server stops.
        sendRest.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private AudioCacheService startCache() {
        // Only created: no start command is sent, so each test drives onStartCommand itself.
        caches.add(Robolectric.buildService(AudioCacheService.class).create());
        return caches.get(caches.size() - 1).get();
    }

    private static Intent action(String action, String extra, String value) {
        return new Intent("com.mivorio.dev230101.app214419.AudioCache.action." + action).putExtra(EXTRA + extra, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent a service started, checked to be for type. */
    private Intent next(Class<?> type) {
        // Takes started intents in the order they were started, failing if the next one is for
        // another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Each hands the next started intent to the IntentService it names, as its worker would. */
    private void runDownloader() {
        Intent intent = next(FileDownloader.class);
        // Runs the work on this thread, so the download is over before idle delivers its
        // broadcasts.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void runSaver() {
        Intent intent = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void runLoader() {
        Intent intent = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    @Test
    public void downloadLeavesTheServedFileInTheCacheAndLeavesTheForeground() throws Exception {
        AudioCacheService service = startCache();
        String url = base + "/a.mp3";
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        // A download request puts the service in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        runDownloader();

        // One DOWNLOADED comes from a status change carrying that state, the other from the
        // separate DOWNLOADED broadcast.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), events);
        String path = service.getCachedPath(url);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, it is already in the cache and the foreground ends at once
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Into a folder, the file is named after the URL
        Intent intent = new Intent().putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", app.getCacheDir().getPath());
        // Run outside any cache service, so only FileDownloader's own TO_PATH handling is tested.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(app.getCacheDir(), "a.mp3").toPath()));
    }

    @Test
    public void aDownloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = startCache();
        String url = base + "/a.mp3";
        service.switchCache("tagged_cache.dat", false);
        next(AudioCacheLoader.class);
        // Starts a download while tagged_cache.dat is current.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        // Switches away while that download is still queued, so it finishes for a cache that is no
        // longer current.
        service.switchCache("other_cache.dat", false);
        runDownloader();
        next(AudioCacheLoader.class);
        // The result then goes to AudioCacheUpdater; running it writes the item into
        // tagged_cache.dat, which the read below checks.
        Intent update = next(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();

        CacheItem item = AudioCacheLoader.read(app, "tagged_cache.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.cachedPath).toPath()));
        // The item does not appear in the now-current map.
        assertFalse(service.hasItem(url));
        assertEquals("DOWNLOADED", events.get(events.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // One that fails after the switch is let go as well
        shadowOf(app).clearStartedServices();
        // Earlier started intents were cleared just above, so the next() calls below only see
        // intents from this part.
        service.switchCache("tagged_cache.dat", false);
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", base + "/missing"), 0, 2);
        service.switchCache("other_cache.dat", false);
        runDownloader();
        // The failed download is neither pending nor keeping the service in the foreground.
        assertFalse(service.isPending(base + "/missing"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrA404EndsInErrorWithTheReasonAndNoFile() {
        AudioCacheService service = startCache();
        for (String url : Arrays.asList(base + "/page", base + "/missing")) {
            // The same startId each time; each URL is run and checked before the next one starts.
            service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
            runDownloader();
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
            // A failed item still has a path to check, and no file may exist there.
            assertFalse(new File(service.getCachedPath(url)).exists());
        }
        // One ERROR per URL, in order: the HTML page is rejected for its content type, the 404 for
        // its status.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
    }

    @Test
    public void cancelDuringASlowTransferEndsCancelledWithNoFileAndTheNextStillRuns() throws Exception {
        AudioCacheService service = startCache();
        String url = base + "/slow.mp3";
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", base + "/a.mp3"), 0, 2);
        Intent download = next(FileDownloader.class);
        // Started through the controller rather than runDownloader, so the transfer runs on the
        // downloader's own worker while this thread goes on.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download).create();
        controller.startCommand(0, 1);
        // Queues the second download behind the slow one.
        controller.get().onStartCommand(next(FileDownloader.class), 0, 2);
        // Waits until 2 MiB are sent, so the cancel below arrives in the middle of the transfer.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

        // As the screen's group 13 does
        controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), 0, 3);
        // Lets the last 1 MiB go; the downloader now sees the cancel and stops.
        sendRest.countDown();
        // Polls at most 200 × 50 ms = 10 s, idling each time so broadcasts arrive, until the
        // second download's DOWNLOADED shows the queue moved on.
        for (int i = 0; i < 200 && !events.contains("DOWNLOADED"); i++) {
            Thread.sleep(50);
            idle();
        }
        controller.destroy();

        // The cancelled item is CANCELLED with no file, and the second URL was still cached.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getCachedPath(url)).exists());
        assertTrue(service.isCached(base + "/a.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheItemReady() throws Exception {
        AudioCacheService service = startCache();
        String url = base + "/a.mp3";
        // Builds a downloaded item by hand, with a real file at the path the map itself would
        // choose.
        File file = new File(service.cacheMap.getNewPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cacheMap.setPath(url, file.getPath());
        service.cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 1);
        idle();

        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).status);
        assertTrue(events.contains("DELETED"));

        // A delete that ends after the service is gone still leaves the item ready
        List<Runnable> later = new ArrayList<>();
        // Holds later tasks in a list instead of running them, so the service can be destroyed
        // before the delete runs.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        Files.write(file.toPath(), AUDIO);
        // Kept because the service that owns the map is destroyed next.
        AudioCacheMap map = service.cacheMap;
        map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 2);
        // Taken out of caches so tearDown does not destroy it a second time.
        caches.remove(0).destroy();
        // Runs the held delete only now, after its service is gone.
        later.get(0).run();
        idle();
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, map.getItem(url).status);
    }

    @Test
    public void aSavedCacheLoadsBackInAFreshService() throws Exception {
        AudioCacheService first = startCache();
        first.cacheMap.setPath("http://127.0.0.1/a.mp3", "/cache/a.mp3");
        first.cacheMap.setStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.DOWNLOADED);
        // b keeps progress 42 in a PAUSED state, checked after the reload.
        first.cacheMap.setState("http://127.0.0.1/b.mp3", 42, CacheItem.CacheState.PAUSED);
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "round_trip.dat"), 0, 1);
        // A change while the save is under way is left to save
        Thread.sleep(2);
        first.setItemStatus("http://127.0.0.1/c.mp3", CacheItem.CacheState.STOPPED);
        runSaver();
        assertTrue(events.contains("SAVED"));
        // ONLY_IF_CHANGED; runSaver still requires a saver intent here, so a save must have been
        // started.
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "round_trip.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        runSaver();
        // A file other than the current one loads each time it is asked for
        for (int i = 0; i < 2; i++) {
            // Both requests must start a loader, as each runLoader call requires one.
            first.onStartCommand(action("LOAD_CACHE", "FILENAME", "round_trip.dat"), 0, 3);
            runLoader();
        }
        AudioCacheService.putCache("round_trip.dat", null);

        AudioCacheService second = startCache();
        // Switching to the saved file starts a loader, which runLoader then runs into the fresh
        // service.
        second.switchCache("round_trip.dat", false);
        runLoader();

        assertTrue(events.contains("LOADED"));
        CacheItem a = second.getItem("http://127.0.0.1/a.mp3");
        // a keeps its path and DOWNLOADED state with downloaded true; b keeps 42 and PAUSED with
        // downloaded false.
        assertEquals("/cache/a.mp3 DOWNLOADED true", a.cachedPath + " " + a.status + " " + a.downloaded);
        CacheItem b = second.getItem("http://127.0.0.1/b.mp3");
        assertEquals("42 PAUSED false", b.progress + " " + b.status + " " + b.downloaded);
    }

    @Test
    public void anOlderCacheFileIsMergedInAndDeleted() throws Exception {
        // No listener is needed, since nothing is evicted here.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        legacy.setStatus("http://127.0.0.1/old.mp3", CacheItem.CacheState.STOPPED);
        // Written straight to a file that is not the service's current cache.
        AudioCacheSaver.write(app, "legacy_cache.dat", legacy);
        AudioCacheService service = startCache();
        service.setItemStatus("http://127.0.0.1/new.mp3", CacheItem.CacheState.QUEUED);

        // As the screen's cache connection asks for it.
        assertFalse(AudioCacheService.wasNotFound(service, "legacy_cache.dat"));
        // MERGE_AND_DELETE adds the file's items to the current map, keeping new.mp3, and then
        // deletes the file.
        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "legacy_cache.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runLoader();

        assertTrue(service.hasItem("http://127.0.0.1/old.mp3"));
        assertTrue(service.hasItem("http://127.0.0.1/new.mp3"));
        assertFalse(app.getFileStreamPath("legacy_cache.dat").exists());
        // Once the file is gone, wasNotFound reports true for it.
        assertTrue(AudioCacheService.wasNotFound(service, "legacy_cache.dat"));
    }
}
