/*
 * Fetches a Shoutcast v1 status page on a worker thread and hands the parsed figures to a
 * StreamInfoCallback on the main thread. doInBackground derives the page URL from the stream URL,
 * reads the whole response as UTF-8 and passes the text to parse. An IOException, like a malformed
 * page, becomes the shared empty TrackMetadata, so the callback never receives null. Being an
 * AsyncTask, a cancelled task skips onPostExecute, which is what TrackInfoTask.cancel relies on.
 */
package com.mivorio.dev230101.app214419;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's figures from the status page /7.html of its Shoutcast (v1) server, on the
 * stream's host and port. Executed with the stream's URL.
 */
public class StreamInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {

    private final StreamInfoCallback callback;

    public StreamInfoTask(StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // The server answers with the stream itself unless the client calls itself a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            // Reads the whole page in 1024-char blocks; the finally below disconnects whether
            // reading succeeds or throws.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            finally {
                connection.disconnect();
            }
            return parse(page.toString());
        }
        catch (IOException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onStreamInfo(metadata);
    }

    /**
     * The page's body is currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle. A page without a body, with fewer fields or with a figure
     * that is not a number gives {@link TrackMetadata#empty()}.
     */
    static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start makes the closing tag come after the opening one; with start at -1,
        // indexOf treats it as 0, hence both checks next.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) return TrackMetadata.empty();

        // The song title comes last and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // The limit of 7 leaves any further commas inside fields[6]; e.g. a body
        // "5,1,9,100,7,128,A, B" gives the title "A, B", while six fields or fewer fail here.
        if (fields.length < 7) return TrackMetadata.empty();
        TrackMetadata metadata = new TrackMetadata();
        try {
            // If any of the six numbers fails, the partly filled object is dropped and the shared
            // empty instance returned instead.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
