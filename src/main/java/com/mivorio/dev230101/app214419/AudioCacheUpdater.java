/*
 * Handles a single action, SET_DOWNLOADED, on an IntentService worker thread while holding a
 * foreground notification. It picks the map to change in this order: the one AudioCacheService has
 * registered under the filename, then one read from the private file through
 * AudioCacheLoader.read, then a new map of the default size. It marks the key downloaded and
 * pinned at the path, then writes the whole map back through AudioCacheSaver.write.
 */
package com.mivorio.dev230101.app214419;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download into a cache file other than the service's current one. On SET_DOWNLOADED it
 * takes the map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one),
 * marks KEY downloaded at PATH, saves it, and broadcasts SAVED or ERROR with the intent's extras.
 * Started with startForegroundService from API 26, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground is entered before the action check, so every start, including an unknown
        // action, meets startForegroundService's requirement.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        if ("com.mivorio.dev230101.app214419.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.KEY");
            String path = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.PATH");
            String action = "com.mivorio.dev230101.app214419.AudioCacheUpdater.broadcast.SAVED";
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                map.setPath(key, path);
                // Pinning keeps eviction from dropping this entry and deleting its downloaded
                // file.
                map.setPinned(key, true);
                // DOWNLOADED also sets downloaded, which isCached reads.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                action = "com.mivorio.dev230101.app214419.AudioCacheUpdater.broadcast.ERROR";
            }
            Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // All request extras are copied, so receivers get back the key, path and filename they
            // asked about.
            broadcast.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
