/*
 * Loads a saved cache map on an IntentService worker thread and reports the outcome by local
 * broadcast. onHandleIntent first checks that the named private file exists. read streams the
 * file's bytes into memory and hands the JSON array to AudioCacheMap.fromJson. The resulting map
 * is registered with AudioCacheService under the same name. Receivers tell success, a missing file
 * or a failure apart by the broadcast action.
 */
package com.mivorio.dev230101.app214419;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a map, registers it with AudioCacheService.putCache
 * under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. FILENAME and
 * MERGE_AND_DELETE are passed back as given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214419.extra.MERGE_AND_DELETE", false);
        String action;
        // A null or empty name is treated like a missing file, so no read is attempted.
        if (filename == null || filename.length() == 0 || !getFileStreamPath(filename).exists()) {
            action = "com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(filename, read(this, filename));
                action = "com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                action = "com.mivorio.dev230101.app214419.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Both extras go back even when null or false, so receivers can match the answer to their
        // request.
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev230101.app214419.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map that AudioCacheSaver.write stored in the private file filename.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // Decoding waits for the whole file, since one multi-byte UTF-8 character can be split
        // across two buffer reads.
        return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")));
    }
}
