/*
 * Reads the title, artist, album and year tags of a track stored among the app's assets, off the
 * main thread, and hands them to a callback on the main thread. doInBackground points a
 * MediaMetadataRetriever at the asset's bytes and closes the descriptor. It then passes the
 * retriever to readTags, which collects the four tags in a fixed order and releases the retriever.
 * onPostExecute unpacks that array into the callback.
 */
package com.mivorio.dev230101.app214419;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset track. Executed with the asset's
 * {@link AssetFileDescriptor}, which it closes.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements TrackInfoTask {

    private final TagInfoCallback callback;

    public AssetInfoTask(TagInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset sits inside a larger file, so the offset and length select its bytes. A
            // failure is only logged, and readTags still runs.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        catch (RuntimeException e) {
            // A source the retriever cannot read has no tags.
            e.printStackTrace();
        }
        finally {
            try {
                // The task owns the descriptor, so it is closed here whether or not setDataSource
                // succeeded.
                asset.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // tags always has four entries, in the order of keys in readTags.
        callback.onTagInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    /**
     * Title, artist, album and year of the retriever's source, "" for each missing tag. The
     * retriever is released.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        try {
            for (int i = 0; i < keys.length; i++) {
                String tag = retriever.extractMetadata(keys[i]);
                // A missing tag becomes "", so the callback never receives null.
                tags[i] = tag != null ? tag : "";
            }
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tags;
    }
}
