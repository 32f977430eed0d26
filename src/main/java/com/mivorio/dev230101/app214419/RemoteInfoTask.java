/*
 * Points MediaMetadataRetriever at the URL on a background thread, leaves the tag extraction to
 * AssetInfoTask.readTags, and delivers four strings to the callback on the main thread.
 */
package com.mivorio.dev230101.app214419;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a remote track. Executed with the track's URL.
 */
public class RemoteInfoTask extends AsyncTask<String, Void, String[]> implements TrackInfoTask {

    private final TagInfoCallback callback;

    public RemoteInfoTask(TagInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers along with the fetch.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        }
        catch (RuntimeException e) {
            // A source the retriever cannot read has no tags.
            e.printStackTrace();
        }
        return AssetInfoTask.readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Entries 0 to 3 are passed by position, so readTags must return at least four, and the
        // callback must be non-null.
        callback.onTagInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
