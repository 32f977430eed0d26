/*
 * Tests two FileDownloader rules on services built directly. Whether a cancel applies is judged by
 * the CANCELLED broadcast after a failed download leaves its URI and time behind; the buffer size
 * is read from a ProgressListener after each setTotalBytes. Each cancels call builds its own
 * downloader and registers and unregisters its own receiver, so the calls do not see each other's
 * broadcasts.
 */
package com.mivorio.dev230101.app214419;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String URI = "http://127.0.0.1/a.mp3";

    /**
     * Starts a download of URI at downloadTime (it fails at once for want of a path, leaving its
     * URI and time behind), then sends a cancel with the extras given (none for null and 0); true
     * when the downloader broadcast CANCELLED.
     */
    private boolean cancels(long downloadTime, String cancelUri, long cancelTime) {
        // Filled by the receiver below; any entry means the cancel applied.
        List<Intent> cancelled = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent);
            }
        };
        // Listens only for CANCELLED, with the default category so such broadcasts can match.
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(new Intent()
                .putExtra(FileDownloader.EXTRA_FROM_URI, URI)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, downloadTime));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        if (cancelUri != null) cancel.putExtra(FileDownloader.EXTRA_FROM_URI, cancelUri);
        if (cancelTime != 0) cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, cancelTime);
        // Sent as a start command, as a cancel from the app would arrive.
        downloader.onStartCommand(cancel, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered each time, so receivers from earlier calls do not pile up.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        return !cancelled.isEmpty();
    }

    @Test
    public void cancelAppliesUnlessOlderThanTheDownloadOrForAnotherUri() {
        // A cancel newer than the download applies, and so does one at the same time.
        assertTrue(cancels(1000, URI, 1200));
        assertTrue(cancels(1000, URI, 1000));
        // A cancel older than the download is ignored.
        assertFalse(cancels(1200, URI, 1000));
        // A time missing on either side is not compared, so the cancel applies.
        assertTrue(cancels(1200, URI, 0));
        assertTrue(cancels(0, URI, 1000));
        // Another URI, or an empty one, never matches.
        assertFalse(cancels(1000, "http://127.0.0.1/b.mp3", 1200));
        assertFalse(cancels(1000, "", 1200));
        // A cancel without a URI applies whatever its time.
        assertTrue(cancels(1000, null, 1));
        assertTrue(cancels(1000, null, 0));
    }

    @Test
    public void bufferIsFivePercentOfTheLengthButAtLeastTwoMebibytes() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // An inner class, so it needs the downloader instance to be built.
        FileDownloader.ProgressListener listener = downloader.new ProgressListener(URI, new Intent());
        listener.setTotalBytes(100L << 20);
        // 5% of 100 MiB is 5 MiB.
        assertEquals(5 << 20, listener.getBufferSize());
        listener.setTotalBytes(10L << 20);
        // 5% of 10 MiB is 512 KiB, below the 2 MiB floor.
        assertEquals(2 << 20, listener.getBufferSize());
        listener.setTotalBytes(0);
        // An unknown length is reported as 0 and also gets the floor.
        assertEquals(2 << 20, listener.getBufferSize());
        listener.setTotalBytes(100L << 30);
        // 5% of 100 GiB is 5 GiB, past the int range, so the size is capped at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, listener.getBufferSize());
    }
}
