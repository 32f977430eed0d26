package com.mivorio.dev230101.app214419;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the CacheHolder queries by forwarding to cacheMap; once onDestroy has cleared that
 * field they return empty defaults instead.
 */
public class AudioCacheService extends Service implements CacheHolder {

    /**
     * Registry of maps by cache file name, static so it outlives any one service instance;
     * putCache creates it lazily as a ConcurrentHashMap, and it is null until the first put, so
     * every read checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;

    /**
     * Receivers for the results of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater; each
     * field is non-null only between its registration in onCreate and its removal in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Source URIs whose download this service has counted; null rather than empty, as every
     * removal that empties it drops the set, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForegroundNotification calls not yet matched by stopForegroundNotification;
     * the foreground notification stays while it is above zero.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Compared by hasChanges: lastSaveTime is the start time of the last save confirmed by a SAVED
     * broadcast, lastChangeTime the time of the latest change.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * When the save in flight started; a confirmed SAVED covers the changes made before it.
     */
    private long savingTime;
    /**
     * Cache file whose map is cacheMap; an empty string means none, and saveIfChanged then writes
     * nothing because startSaving ignores empty names.
     */
    String currentFile = "";
    /**
     * Name of the save in flight, or empty; startSaving skips a second save of this name, and the
     * saver receiver acts only on results for it.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty; loadFile skips a repeat of this name, and the loader
     * receiver reports plain results only for it.
     */
    private String loadingFile;
    /**
     * A load to start once the save in flight ends, whatever its outcome; loadFile and a matching
     * LOADED clear it.
     */
    private String pendingLoadFile = "";
    /**
     * When non-null, gets each status change after it has been broadcast.
     */
    private CacheHolder.StatusListener listener;
    /**
     * Built once and reused, so progress updates and foreground posts edit one builder; a
     * setContentText call changes it for every later build too.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to every map this service creates or adopts; reports each deletion result as a DELETED
     * broadcast, or as an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(filename, errorMessage);
            }
        }
    };

    /**
     * A map exists before onCreate; onCreate keeps it unless it is null or AudioCacheMap.EMPTY,
     * and attaches statusListener, which this constructor does not receive.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Size argument passed to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every status change from an attached map stamps lastChangeTime first, so hasChanges turns
     * true and the change is saved later; then it is broadcast and passed to listener.
     */
    private CacheHolder.StatusListener statusListener = new CacheHolder.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles AudioCacheSaver results. Each outcome is taken only for the name in savingFile, so a
     * result from an earlier save that a later startSaving replaced is ignored; each clears
     * savingFile so the name can be saved again, then starts any load waiting in pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214419.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Uses the start time of the save, not now: a change stamped at 1700 during a
                    // save started at 1500 keeps hasChanges true, as 1700 > 1500, and the next
                    // save writes it.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // The load starts before pendingLoadFile is cleared; loadFile clears it
                        // too when the names match.
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214419.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214419.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // An error likewise leaves lastSaveTime untouched, so hasChanges stays true.
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, a LOADED file other than the
     * current one is folded into the current cache and its file removed; otherwise a LOADED for
     * the current file switches to the map registered for it, and the other outcomes clear
     * loadingFile and notify listeners only when they belong to the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214419.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean deleteFile = false;
                    if (filename != null && filename.length() > 0) {
                        // Merging the current file into itself is skipped; a name with no
                        // registered map also leaves everything as it was, with no deletion and no
                        // broadcast.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                // The loaded map takes over this service's listeners, and the
                                // current map's entries are merged into it before it replaces
                                // cacheMap.
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                // Re-registers the merged map under the current name; putCache
                                // ignores the call when currentFile is empty.
                                putCache(currentFile, cacheMap);
                                deleteFile = true;
                            }
                        }
                    }
                    if (deleteFile) {
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory; that path goes to the delete task.
                        File file = getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        // A file already missing is not deleted, but the name is still marked and
                        // unregistered below.
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean fileDeleted) {
                                    // result is ignored
                                }
                            });
                            // The deletion runs in FileDeleteTask with the path; its result does
                            // not change what follows.
                            task.execute(path);
                        }
                        // Records the name in preferences so wasNotFound reports true for it from
                        // now on, then drops its map from the registry.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0) {
                            if (cacheMaps != null)
                                cacheMaps.remove(filename);
                        }
                        // The merge counts as a change, so hasChanges turns true and the next
                        // saveIfChanged writes the merged cache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                    // switchCache merges the current map into the one registered under the name
                    // or, with none registered, creates an empty map and calls loadFile.
                    // loadingFile is cleared only after this call: while it still equals the name,
                    // loadFile skips it, so the same load is not started again.
                    switchCache(filename, true);
                    if (filename.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                } else if (filename != null && filename.equals(loadingFile)) {
                    // The map of another file is registered under its name; its load is done.
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214419.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // For a missing merge file only the marker is written; listeners hear nothing.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214419.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. A key
     * still pending here is removed from pendingDownloads and its count released through
     * stopForegroundNotification; a key the downloader receiver already released is not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214419.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY", false);
                    // Autoplay fires the caller's PendingIntent; a cancelled PendingIntent is
                    // skipped.
                    if (autoplay) {
                        PendingIntent extra = intent.getParcelableExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY_INTENT");
                        if (extra != null) {
                            try {
                                extra.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // ignore exceptions
                            }
                        }
                    }
                    boolean decrementDownloads = false;
                    if (isPending(key)) {
                        // isPending is true only with a non-null set, so the set is used as it is;
                        // an emptied set is dropped to keep null meaning empty.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        decrementDownloads = true;
                    }
                    // Listeners hear of the download before the count is released, which may start
                    // a save and remove the foreground notification.
                    broadcastDownloaded(key, path);
                    if (decrementDownloads) {
                        stopForegroundNotification();
                    }
                }
            } else if ("com.mivorio.dev230101.app214419.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only releases a key still pending here; nothing
                    // is broadcast.
                    boolean decrementDownloads = false;
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        decrementDownloads = true;
                    }
                    if (decrementDownloads) {
                        stopForegroundNotification();
                    }
                }
            } else if ("com.mivorio.dev230101.app214419.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrementDownloads = false;

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        decrementDownloads = true;
                    }
                    if (decrementDownloads) {
                        stopForegroundNotification();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. AUDIO_CACHE_FILENAME names the cache file that
     * was current when the download was queued; events for that file, or for a URI the current map
     * holds, update cacheMap, while a finished download for another file is also handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.AUDIO_CACHE_FILENAME");
            // A download queued with no current file carries an empty name, which still matches
            // while currentFile stays empty.
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));
            if ("com.mivorio.dev230101.app214419.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        // When download already recorded the URI, this adds nothing, as the set
                        // holds each entry once.
                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            }
            if ("com.mivorio.dev230101.app214419.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FROM_URI");
                if (from == null || from.length() == 0)
                    return;
                if (isCurrentFile || cacheMap.hasItem(from)) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.TO_PATH");
                    // A downloaded item is pinned before its status becomes DOWNLOADED.
                    cacheMap.setPinned(from, true);
                    cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent extra = intent.getParcelableExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY_INTENT");
                        if (extra != null) {
                            try {
                                extra.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // ignore exception
                            }
                        }
                    }
                    // The count is released when the download belonged to the current file or is
                    // still pending; the set entry is removed either way, and
                    // stopForegroundNotification clamps the counter at zero.
                    boolean decrementDownloads = isCurrentFile;
                    if (isPending(from)) {
                        decrementDownloads = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(from, path);
                    if (decrementDownloads) {
                        stopForegroundNotification();
                    }
                }
                if (!isCurrentFile) {
                    // the download belongs to another cache file, let the updater record it there
                    String path = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.TO_PATH");
                    String key = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FROM_URI");
                    // Starts the updater only with a file name, a key and a path; the broadcast's
                    // own extras are copied first, so AUTOPLAY and its PendingIntent travel with
                    // it, and the three explicit extras are set after them.
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        Intent serviceIntent = new Intent("com.mivorio.dev230101.app214419.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra("com.mivorio.dev230101.app214419.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("com.mivorio.dev230101.app214419.extra.KEY", key);
                        serviceIntent.putExtra("com.mivorio.dev230101.app214419.extra.PATH", path);
                        // From Android 8.0, a service started from the background must go through
                        // startForegroundService, which obliges that service to call
                        // startForeground soon after.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent);
                        } else {
                            startService(serviceIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev230101.app214419.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(from)) {
                        // Both counts default to 0 when missing and are narrowed to int for
                        // setProgress; a count past Integer.MAX_VALUE keeps only its low 32 bits.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app214419.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app214419.extra.TOTAL_BYTES", 0);
                        // Only the last path segment is shown, for example "song.mp3" from
                        // "/x/song.mp3".
                        String name = baseName(intent.getStringExtra("com.mivorio.dev230101.app214419.extra.TO_PATH"));
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the foreground notification's id, so the bar and file name
                        // replace the content of that notification rather than adding a second
                        // one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev230101.app214419.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A download queued here for another cache file is still taken off the
                    // pending list and the count.
                    if (isCurrentFile || cacheMap.hasItem(from) || isPending(from)) {
                        // Only an item the current map holds, or any item of the current file,
                        // gets the CANCELLED status; a pending key of another file only has its
                        // count released.
                        if (isCurrentFile || cacheMap.hasItem(from)) {
                            cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
                        }
                        boolean decrementDownloads = isCurrentFile;
                        if (isPending(from)) {
                            decrementDownloads = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrementDownloads) {
                            stopForegroundNotification();
                        }
                    }
                }
            }
            if ("com.mivorio.dev230101.app214419.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A download queued here for another cache file is still taken off the
                    // pending list and the count.
                    if (isCurrentFile || cacheMap.hasItem(from) || isPending(from)) {
                        if (isCurrentFile || cacheMap.hasItem(from)) {
                            cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
                        }
                        // A message from the downloader is relayed with the URI; without one, the
                        // generic ERROR broadcast goes out with an empty FILE extra.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(from, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean decrementDownloads = isCurrentFile;
                        if (isPending(from)) {
                            decrementDownloads = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrementDownloads) {
                            stopForegroundNotification();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a local broadcast with CATEGORY_DEFAULT, as the other helpers do;
     * LocalBroadcastManager delivers it only within the app's process.
     */
    private void broadcastDownloading(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FROM_URI", from);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FROM_URI", from);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty FILE extra, so a listener cannot tie this error to an item.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with broadcastError but names the item in FILE and adds the message.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The state travels as its enum name, so a listener can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChanged(String key, CacheItem.CacheState state) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.STATUS", state.name());
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only by download, when the item is cached and its file exists.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FROM_URI", from);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214419.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FROM_URI", from);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    public final boolean hasItem(String filePath) {
        if (cacheMap != null) {
            return cacheMap.hasItem(filePath);
        } else {
            return false;
        }
    }

    /**
     * With no map, an empty CacheItem comes back rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(key);
        } else {
            return "";
        }
    }

    public final String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemName(key);
        } else {
            return "";
        }
    }

    public final void setItemState(String key, int position, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, position, state);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    /**
     * Sets or clears an existing item's downloaded flag. It counts as a change, so the next
     * saveIfChanged writes it.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null && cacheMap.hasItem(key)) {
            // The flag is written on the item directly, so lastChangeTime is stamped here by hand.
            cacheMap.getItem(key).downloaded = downloaded;
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * The file of a cached path: an absolute path as it is, a bare name in the cache directory.
     */
    public final String getCachedFilePath(String cachedPath) {
        // For example, "a.mp3" with a cache directory of "/c" gives "/c/a.mp3", and "/x/a.mp3"
        // comes back unchanged.
        File file = new File(cachedPath);
        return file.isAbsolute() ? cachedPath : new File(getCacheDirectory(), cachedPath).getPath();
    }

    /**
     * Lets go of the cache held under filename when it is the current one: its map stays
     * registered for a save in flight but no longer reports to this service, and no file is
     * current until the next switchCache.
     */
    final void closeCache(String filename) {
        if (filename != null && filename.equals(currentFile) && cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
            // With currentFile empty, saveIfChanged writes nothing, and a LOADED for this name is
            // no longer taken as the current file's.
            currentFile = "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receivers below are registered through it and every broadcast
        // helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Android 8.0 and later need the channel to exist before a notification naming
        // "audio_cache" is posted, and getNotificationBuilder uses that id; it is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map, so this only replaces a null or EMPTY one;
        // statusListener is attached afterwards in both cases.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only when its field is null, and onDestroy
        // unregisters it and clears the field again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214419.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app214419.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app214419.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app214419.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214419.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214419.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214419.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214419.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Saves and loads start with nothing in flight once their receivers listen.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214419.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214419.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214419.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no result arrives during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveIfChanged below, so a save still in flight for the
            // current file does not block this final save.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map stays in the static registry, so its listeners are detached to stop it calling
        // into this destroyed service; with cacheMap null the query methods return their defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the service is not restarted after its process is killed, so
        // intents here come from explicit start calls.
        String action = intent.getAction();
        // START and SET_ITEM only bring the service up; the other actions dispatch below.
        if (action.equals("com.mivorio.dev230101.app214419.AudioCache.action.START")) {
            // ignore action
        } else if (action.equals("com.mivorio.dev230101.app214419.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
            // A missing or empty name falls back to the current file; with neither, saveCache and
            // loadFile ignore the empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev230101.app214419.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev230101.app214419.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev230101.app214419.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev230101.app214419.AudioCache.action.DOWNLOAD")) {
            String file = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214419.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY_INTENT");
            // The PendingIntent may be null; download forwards it only when present.
            download(file, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev230101.app214419.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FROM_URI");
            delete(file);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private boolean hasChanges() {
        // Example: a change at 2000 after a save started at 1500 gives true; once a save started
        // at 2100 is confirmed, 2000 > 2100 is false. Both start at 0, so a fresh service with no
        // change has nothing to save.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            // Saves under currentFile; startSaving ignores an empty name or a save of that name
            // already in flight.
            saveCache(currentFile);
        }
    }

    /**
     * Shorthand for download without overwrite, autoplay or callback intent.
     */
    public final boolean queueDownload(String file) {
        return download(file, false, false, null);
    }

    /**
     * Returns true when the file is already pending, already cached with its file on disk, or
     * newly queued. Returns false with no map, an empty file, or auto-download disabled. Every
     * call past the pending check bumps activeDownloads and posts the notification; a call that
     * starts no download takes them back.
     */
    public final boolean download(String file, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the counter is bumped, so a repeat request neither counts nor posts the
        // notification.
        if (isPending(file)) {
            return true;
        }
        // Shared builder: the empty text clears the file name that the last progress update left
        // on it.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (cacheMap != null) {
            if (file != null && file.length() > 0) {
                // With overwrite the cache check is skipped and the file is fetched again; a
                // cached entry whose file is missing on disk also falls through to a new download.
                if (!overwrite && cacheMap.isCached(file)) {
                    String path = cacheMap.getCachedPath(file);
                    File targetFile = new File(path);
                    if (targetFile.exists()) {
                        cacheMap.setStatus(file, CacheItem.CacheState.READY);
                        // Listeners get ALREADY_IN_CACHE instead of DOWNLOADED, and the count
                        // taken above is released at once.
                        broadcastAlreadyInCache(file, path);
                        stopForegroundNotification();
                        return true;
                    }
                }
                // With auto-download off nothing is queued; control falls to the end, releases the
                // count and returns false.
                if (AutoDownloadSettings.isEnabled()) {
                    cacheMap.setStatus(file, CacheItem.CacheState.QUEUED);
                    new File(cacheMap.getDirectory()).mkdirs();
                    // A new path is assigned before the intent is built, so TO_PATH, read back
                    // through getCachedPath, is where the downloader writes.
                    String filename = cacheMap.getNewPath(file);
                    cacheMap.setPath(file, filename);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.FROM_URI", file);
                    downloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.TO_PATH", cacheMap.getCachedPath(file));
                    downloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current file name; FileDownloaderReceiver
                    // compares it with currentFile to decide whether results update this map or go
                    // to AudioCacheUpdater.
                    downloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cache check above runs.
                    downloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.OVERWRITE", false);
                    ArrayList<String> invalidMimeTypes = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable for the downloader.
                    invalidMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev230101.app214419.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                    startService(downloadIntent);
                    // The counter bumped at the start stays taken until a downloader or updater
                    // result for this URI releases it.
                    addPendingDownload(file);
                    return true;
                }
            }
        }
        stopForegroundNotification();
        return false;
    }

    final boolean isPending(String file) {
        // False for a null file and while no set exists.
        return pendingDownloads != null && file != null && pendingDownloads.contains(file);
    }

    /**
     * Returns true once the request is accepted, before any asynchronous deletion finishes; the
     * outcome arrives later as a DELETED or ERROR broadcast. Returns false with no map, an empty
     * file, auto-download off or an item not cached.
     */
    public final boolean delete(String file) {
        if (cacheMap != null) {
            if (file != null && file.length() > 0) {
                if (AutoDownloadSettings.isEnabled() && cacheMap.isCached(file)) {
                    String path = cacheMap.getCachedPath(file);
                    // An empty path still returns true with nothing changed.
                    if (path != null && path.length() > 0) {
                        File targetFile = new File(path);
                        if (targetFile.exists()) {
                            // The map is kept, as onDestroy clears the field before a late result.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        map.setPinned(file, false);
                                        map.setStatus(file, CacheItem.CacheState.READY);
                                        broadcastDeleted(file, path);
                                    } else {
                                        String errorMessage = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(file, errorMessage);
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cacheMap.setPinned(file, false);
                            cacheMap.setStatus(file, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void addPendingDownload(String file) {
        if (pendingDownloads == null) {
            // ArraySet keeps each URI once, so repeated adds for one download do not grow it.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(file);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate; ongoing and alert-once, so
            // progress updates replace the notification quietly.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call is matched by one stopForegroundNotification.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call re-posts under the same id, so several downloads share one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Matches one startForegroundNotification, when its download ends or its call started none.
     * The counter is clamped at zero. When the last tracked download ends, unsaved changes are
     * written and the foreground notification is removed.
     */
    private void stopForegroundNotification() {
        // Example: two downloads give a count of 2; the first end leaves 1 and the notification
        // stays, the second reaches 0, saves if changed and removes it. An extra call at 0 goes to
        // -1 and is clamped back to 0.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // The true argument also removes the notification.
            stopForeground(true);
        }
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Null for a null or empty key, before the registry exists, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * An empty or null key is ignored, a null cache unregisters the key, and the registry is
     * created on the first put with a valid key.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
        } else {
            return;
        }
        if (cacheMaps == null) {
            return;
        }
        if (cache != null) {
            cacheMaps.put(key, cache);
        } else {
            cacheMaps.remove(key);
        }
    }

    final void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentFile.
        startSaving(filename, cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A second request for the name in flight is dropped; a different name replaces
            // savingFile, so results of the earlier save no longer match and the receiver ignores
            // them.
            if (!filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the name; the map to write is put in the registry under
                // that name before the saver starts.
                putCache(filename, cache);
                saveIntent.putExtra("com.mivorio.dev230101.app214419.extra.FILENAME", filename);
                savingFile = filename;
                // Stamped before the service starts, so only changes made before this moment count
                // as saved when SAVED arrives.
                savingTime = System.currentTimeMillis();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(saveIntent);
                } else {
                    startService(saveIntent);
                }
            }
        }
    }

    final void loadFile(String filename) {
        // Loads by name only; an empty name or a load of the name already in flight is ignored.
        // The loader gets a plain startService, unlike the saver.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev230101.app214419.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loadIntent);
                if (filename.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    final void switchCache(String filename, boolean merge) {
        // A registered map is adopted and, when merge is set and it differs, the current map's
        // entries are merged into it. With none registered, an empty map is made, registered and a
        // load is started for the name.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // currentFile changes in both cases, so a map still loading becomes the current one at
        // once.
        currentFile = filename;
    }

    /**
     * Examples: "/a/b.mp3" gives "b.mp3", "x\\y.mp3" gives "y.mp3", "b.mp3" stays as it is, and
     * null gives "".
     */
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        // A slash wins; backslashes are looked for only in a path that has no slash.
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos < 0) {
            return path;
        } else {
            return path.substring(pos + 1);
        }
    }

    /**
     * Reads the marker markNotFound writes; name must not be null, as its length is read first.
     * Mode 0 is MODE_PRIVATE.
     */
    static boolean wasNotFound(Context context, String name) {
        if (name.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", 0);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + name, false);
            }
        }
        return false;
    }

    private static void markNotFound(Context context, String name) {
        // Unlike wasNotFound, a null name is accepted and ignored.
        if (name != null && name.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", 0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    // apply writes the file in the background; the in-memory value is visible to
                    // wasNotFound at once.
                    editor.apply();
                }
            }
        }
    }
}
