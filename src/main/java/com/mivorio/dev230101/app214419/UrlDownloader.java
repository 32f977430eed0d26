/*
 * Streams an HTTP response into a file, rejecting a bad status or an unwanted content type before
 * the file is opened, and reports progress to a ProgressCallback in chunks whose size that
 * callback chooses. The caller ends with a complete file, with no file after a failure or a stop,
 * or with an IOException.
 */
package com.mivorio.dev230101.app214419;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection.
 */
public final class UrlDownloader {

    /**
     * Told the length first, then the bytes received after each chunk of getBufferSize() bytes
     * and at the end. onProgress returning true stops the transfer.
     */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        boolean onProgress(long progress);

        int getBufferSize();
    }

    private UrlDownloader() {
    }

    /**
     * Sends acceptHeader as Accept when given. A status outside 2xx or a content type in
     * unacceptableMimeTypes ends in an IOException that says why, before the file is created. A
     * failed or stopped transfer leaves no file behind.
     */
    public static void download(String uri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Sends the request, so the Accept header has to be set before this.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            // A null on either side skips the check. The type is cut at ";" and lower-cased, e.g.
            // "Text/HTML; charset=utf-8" becomes "text/html", so the collection must hold
            // lower-case types.
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" are ignored.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // An unknown length is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                // Taken after setTotalBytes, so the callback can size the buffer from the length
                // it was just told.
                byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                int count = 0;
                while (count != -1 && !stopped) {
                    int filled = 0;
                    // Fills the whole buffer before writing, so onProgress runs once per full
                    // buffer plus once for the last, possibly empty, part; 3 MiB through a 2 MiB
                    // buffer reports 2 MiB, then 3 MiB.
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    progress += filled;
                    stopped = callback.onProgress(progress);
                }
            } catch (IOException e) {
                // Only an IOException removes the partial file here; it is rethrown unchanged.
                toFile.delete();
                throw e;
            }
            // A stop throws nothing; the caller knows of it only from its own onProgress answer.
            if (stopped) {
                toFile.delete();
            }
        } finally {
            // Runs on every path, including the status and type rejections above.
            connection.disconnect();
        }
    }
}
