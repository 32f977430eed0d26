package com.mivorio.dev230101.app214419;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for asynchronously downloading and storing a file.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel the download of a file.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev230101.app214419.FileDownloader.action.CANCEL";
    /**
     * Broadcast: Download in progress.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app214419.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast: Download in progress with details about bytes downloaded.
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev230101.app214419.FileDownloader.broadcast.PROGRESS";
    /**
     * Broadcast: Download successful.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app214419.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast: Download cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app214419.FileDownloader.broadcast.CANCELLED";
    /**
     * Broadcast: An error occurred during download.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214419.FileDownloader.broadcast.ERROR";
    /**
     * TOTAL byte count; output parameter of BROADCAST_PROGRESS.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app214419.extra.TOTAL_BYTES";
    /**
     * PROGRESS byte count; output parameter of BROADCAST_PROGRESS.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app214419.extra.PROGRESS_BYTES";
    /**
     * URL or path of the downloaded file; input parameter of a download; output parameter of other actions.
     * May also be used for cancel when TIMESTAMP is also used.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app214419.extra.FROM_URI";
    /**
     * Path to store the downloaded file; input parameter of a download; output parameter of BROADCAST_DOWNLOADED.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app214419.extra.TO_PATH";
    /**
     * Error message; output parameter of BROADCAST_ERROR.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214419.extra.ERROR_MESSAGE";
    /**
     * Optional parameter for cancel to make FROM_URI more specific.
     * Must be a long value.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app214419.extra.TIMESTAMP";

    /**
     * Accept header; input parameter of a download.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app214419.extra.ACCEPT_HEADER";

    /**
     * MIME content types never to be downloaded; input parameter of a download.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app214419.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * overwrite existing file; input parameter of a download.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app214419.extra.OVERWRITE";

    /**
     * Cancellation flag
     */
    private volatile boolean cancelled;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String uri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; kept in a field so cancel and onDestroy can flag the transfer in
     * progress.
     */
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a running transfer stops at its next progress callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it reaches the queue only so the service stops
        // once every intent before it is done.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Initialize parameters
        cancelled = false;
        uri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp, and cancel matching then ignores timestamps.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing extra means overwrite.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // validate parameters
        if (uri == null || toPath == null) {
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation takes precedence, even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(uri, intent);
        } else if (downloadedFile != null) {
            // broadcast BROADCAST_DOWNLOADED
            Intent bIntent = new Intent();
            bIntent.setAction(BROADCAST_DOWNLOADED);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Put values from original intent into new one
            if (intent != null) {
                // The caller's extras are copied first, so the FROM_URI and TO_PATH put below
                // replace any caller values.
                bIntent.putExtras(intent.getExtras());
            }
            bIntent.putExtra(EXTRA_FROM_URI, uri);
            bIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(bIntent);
        }
    }

    /**
     * Method cancelling download of file.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy.
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                // validate FROM_URI parameter (don't cancel if wrong #)
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // The cancel only applies if its timestamp is not older than the current
                // download's. For example, ts=1200 and timestamp=1000 cancels, while ts=1000 and
                // timestamp=1200 does not. If either value is 0, the cancel always applies.
                boolean doCancel = (ts != 0 && timestamp != 0) ? (ts >= timestamp) : true;
                // A null FROM_URI cancels whatever is running. An empty one never matches.
                if ((fromUri == null) || (fromUri.length() > 0 && fromUri.equals(uri) && doCancel)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(uri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(final String uri,
                               final String toPathName,
                               final String acceptHeader,
                               final Collection<String> unacceptableMimeTypes,
                               final boolean overwrite,
                               final Intent intent) {
        if (uri == null || toPathName == null) {
            return null;
        }

        File toPath = new File(toPathName);

        if (toPath.isDirectory()) {
            // The name is guessed from the download URL.
            String guessedFileName = URLUtil.guessFileName(uri, null, null);
            if (guessedFileName != null) {
                toPath = new File(toPath, guessedFileName);
            } else {
                // Unsupported uri
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // Should we skip this one if file already exists?
        if (!overwrite && toPath.exists()) {
            // An existing file counts as downloaded; no request is made.
            return toPath;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
        try {
            if (wifiLock != null) {
                // Non-counted, so one release frees the lock however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download proceeds without the lock if acquiring fails.
                    e.printStackTrace();
                }
            }

            String toPathString = toPath.getAbsolutePath();

            // broadcast BROADCAST_DOWNLOADING
            Intent bIntent = new Intent();
            bIntent.setAction(BROADCAST_DOWNLOADING);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                bIntent.putExtras(intent.getExtras());
            }
            bIntent.putExtra(EXTRA_FROM_URI, uri);
            bIntent.putExtra(EXTRA_TO_PATH, toPathString);
            broadcastManager.sendBroadcast(bIntent);

            // Stored in the field before the blocking call so cancel paths can reach it.
            listener = new ProgressListener(uri, new Intent(intent));
            UrlDownloader.download(uri, toPath, acceptHeader, unacceptableMimeTypes, listener);

            // Also returned after a mid-transfer cancel; onHandleIntent checks cancelled before
            // treating this as success.
            return toPath;
        } catch (final IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), intent);
        } finally {
            // Runs on every exit from the try, so the lock is never left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastError(final String fromPath, final String message, final Intent intent) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put values from original intent into new one
        if (intent != null) {
            bIntent.putExtras(intent.getExtras());
        }
        bIntent.putExtra(EXTRA_FROM_URI, fromPath);
        bIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastCancelled(final String fromPath, final Intent intent) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_CANCELLED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put values from original intent into new one; a bare cancel has no extras
        if (intent != null && intent.getExtras() != null) {
            bIntent.putExtras(intent.getExtras());
        }
        bIntent.putExtra(EXTRA_FROM_URI, fromPath);
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Relays byte counts as BROADCAST_PROGRESS and reports the cancelled flag back to the
     * downloader.
     */
    final class ProgressListener implements UrlDownloader.ProgressCallback {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long progress) {
            // Once cancelled, no further progress is broadcast.
            if (!cancelled) {
                // broadcast BROADCAST_PROGRESS
                Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PROGRESS);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Put values from original intent into new one
                if (intent != null) {
                    bIntent.putExtras(intent.getExtras());
                }
                bIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
                bIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                bIntent.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                broadcastManager.sendBroadcast(bIntent);
            }
            // Returns true once cancelled.
            return cancelled;
        }

        /**
         * With 100 MiB total, the size is 5,242,880 (5 MiB). With 10 MiB total, 5% is 524,288, so
         * 2,097,152 is used. With 0 (unknown), the size is 2 MiB. The int cast caps at
         * Integer.MAX_VALUE instead of wrapping.
         */
        @Override
        public final int getBufferSize() {
            // 5% of total bytes, at least 2 MiB
            return Math.max((int) ((double) totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }
}
