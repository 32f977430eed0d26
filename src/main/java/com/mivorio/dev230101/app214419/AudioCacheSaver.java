/*
 * Saves a registered cache map to internal storage on an IntentService worker thread.
 * onHandleIntent enters the foreground with the shared notification and looks the map up by its
 * FILENAME extra. It writes the map as UTF-8 JSON text through write, broadcasts the outcome
 * locally, then leaves the foreground. write and notification are static so AudioCacheUpdater can
 * reuse them.
 */
package com.mivorio.dev230101.app214419;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, then broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService
 * from API 26, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service started through startForegroundService must call startForeground promptly, so
        // this comes before any work.
        startForeground(NOTIFICATION_ID, notification(this));
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a name with no registered map also reports ERROR.
        String action = "com.mivorio.dev230101.app214419.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                action = "com.mivorio.dev230101.app214419.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification.
        stopForeground(true);
    }

    /**
     * The map as JSON text in the private file filename.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The text is fully built before the file is opened, so a JSON failure leaves the previous
        // file as it was.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /**
     * Foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        // The "audio_cache" id ties this notification to AudioCacheService's channel, and the
        // content title uses that channel's name string.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }
}
