/*
 * Keeps one CacheItem per track URL in insertion order, so the first entries are the oldest and
 * the first to be evicted. Every setter creates a missing entry through obtain, which evicts right
 * away to stay within size. Eviction skips pinned entries, deletes a dropped entry's file and
 * tells deleteListener. statusListener hears only actual status changes. toJson and fromJson
 * convert the map to and from a JSON array for the saver and loader, and mergeFrom lets one map
 * absorb another's entries as its newest.
 */
package com.mivorio.dev230101.app214419;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by track URL, oldest first. Past size entries, the oldest unpinned entry is
 * dropped and its file deleted. Methods are synchronized because the saver, loader and updater
 * use maps on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Told when an evicted entry's file has been deleted, or could not be.
     */
    public interface DeleteListener {
        /**
         * filename receives the entry's key, path its cached file, and success the result of
         * File.delete.
         */
        void onDeleted(String filename, String path, boolean success);
    }

    /**
     * Placeholder for "no map"; the service replaces it on create.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloads go. AudioCacheService sets it on create; until then the system temp folder.
     */
    private static String directory = System.getProperty("java.io.tmpdir");

    /**
     * Most entries kept. Pinned entries are never evicted, so the map can grow past this count
     * when many are pinned.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    DeleteListener deleteListener;
    CacheHolder.StatusListener statusListener;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Downloads go to "audio" in the external cache folder, or in the internal one when there is
     * no external storage.
     */
    static void setDirectory(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        // Only the path is computed here; the folder is not created.
        directory = new File(cacheDir, "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The live item, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when a finished download is recorded, whether or not its file still exists.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getCachedPath(String key) {
        return getItem(key).cachedPath;
    }

    /**
     * File name of the track's URL, "" for an unknown key.
     */
    public synchronized String getItemName(String key) {
        // The name comes from the URL key, not from the cached file's path.
        return hasItem(key) ? AudioCacheService.baseName(key) : "";
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Sets the stored position and the status together.
     */
    public synchronized void setState(String key, int position, CacheItem.CacheState state) {
        // obtain creates a missing entry, which may evict older entries.
        obtain(key).progress = position;
        setStatus(key, state);
    }

    /**
     * DOWNLOADED also records the download as finished. The status listener hears only real
     * changes.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        if (status == CacheItem.CacheState.DOWNLOADED) {
            // downloaded stays true even if the status later moves away from DOWNLOADED.
            item.downloaded = true;
        }
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).cachedPath = path;
    }

    /**
     * A path in the cache folder that no earlier download of this URL used: hash of the URL, the
     * current time and the URL's extension.
     */
    public String getNewPath(String url) {
        // getFileExtensionFromUrl gives "" for a URL without an extension, and the name then has
        // no dot. For example, a URL ending in "song.mp3" yields hex hash, underscore, hex time,
        // then ".mp3".
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = Integer.toHexString(url.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis())
                + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes every entry of other, replacing entries under the same key, as the newest entries.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Iterates over a copy taken under other's lock, so this loop never shares other's live
        // map.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            // Removing first moves an existing key to the newest end; put alone would keep its old
            // position.
            items.remove(entry.getKey());
            items.put(entry.getKey(), entry.getValue());
        }
        // A single eviction after the merge drops the oldest unpinned entries, so merged entries
        // survive ahead of older ones.
        evict();
    }

    private synchronized Iterable<Map.Entry<String, CacheItem>> entries() {
        // A copy, so callers can iterate after the lock is released.
        return new LinkedHashMap<>(items).entrySet();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The put may take the map past size, so eviction runs straight away.
            evict();
        }
        return item;
    }

    /**
     * Drops the oldest unpinned entries while there are more than size, deleting their files.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Stops once the count is back to size or every entry has been visited. With size 3 and
        // four entries where the oldest is pinned, the second oldest is dropped and the loop ends.
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (!item.pinned) {
                iterator.remove();
                File file = new File(item.cachedPath);
                // Only an existing file is deleted and reported; an entry without a file is
                // dropped silently.
                if (item.cachedPath.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(entry.getKey(), item.cachedPath, success);
                    }
                }
            }
        }
    }

    /**
     * The entries, oldest first, as a JSON array.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // These keys must match the ones fromJson reads.
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("cachedPath", item.cachedPath)
                    .put("progress", item.progress)
                    .put("pinned", item.pinned));
        }
        return array;
    }

    /**
     * Reads what toJson wrote into a new map of the service's default size, without listeners.
     */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        // The size comes from the service, not from the saved data, so a file with more entries
        // loses its oldest unpinned ones during loading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.obtain(object.getString("key"));
            // valueOf throws IllegalArgumentException for an unknown name, which the loader and
            // updater catch.
            item.status = CacheItem.CacheState.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.cachedPath = object.getString("cachedPath");
            item.progress = object.getInt("progress");
            item.pinned = object.getBoolean("pinned");
        }
        return map;
    }
}
