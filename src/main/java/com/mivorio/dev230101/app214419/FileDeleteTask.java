/*
 * Runs File.delete on each given path on a background thread, then passes the combined outcome to
 * an optional callback on the main thread.
 */
package com.mivorio.dev230101.app214419;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread with the outcome.
     */
    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The loop keeps going after a failure so every path is tried; one failed delete makes the
        // result false, and no paths at all give true.
        boolean deleted = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
