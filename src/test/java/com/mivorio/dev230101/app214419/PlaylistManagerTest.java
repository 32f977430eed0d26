/*
 * Tests the playlist manager end to end, using a fresh Host for each simulated process. The
 * manager's local broadcasts are recorded as short "ACTION STATUS" strings so whole event
 * sequences can be compared. One test launches the screen three times over the same app files: the
 * list is expanded and saved, then loaded, then expanded again once the file's saved time is put
 * 25 hours back. Another checks the refresh spinner and that the repeat mode survives a refresh.
 * The last sends LOAD, SAVE and CANCEL intents straight to the service.
 */
package com.mivorio.dev230101.app214419;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager, through the screen's expandable list and through its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named by this prefix plus "action." or "broadcast." and the name.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev230101.app214419.PlaylistManager.extra.";
    /**
     * Filled by the receiver in delivery order and cleared for each new host.
     */
    private final List<String> events = new ArrayList<>();
    private Host host;

    /**
     * A new process of the app, recording the manager's broadcasts as "ACTION STATUS".
     */
    private Host newHost() {
        // Ending the process drops the old LocalBroadcastManager, so the previous host's receiver
        // stops recording.
        Host.endProcess();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The substring drops PREFIX and the 10 characters of "broadcast.". For example,
                // broadcast.ERROR with status ERROR_SAVING becomes "ERROR ERROR_SAVING", and a
                // broadcast without a status keeps the bare name.
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // Clearing after registering leaves only the new process's events.
        events.clear();
        return host;
    }

    @After
    public void close() {
        // Clears statics so the next test starts a clean process.
        Host.endProcess();
    }

    private static int rows(Audio20782 activity) {
        // The adapter's item count, which counts rows whether or not they are laid out.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void screenExpandsThenLoadsTheSavedListUntilItIsStale() throws Exception {
        // A status left by a process that died doesn't hold the list back
        newHost().app.getSharedPreferences("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // The first launch finds no saved file, so it expands the list and saves it.
        assertEquals(3, rows(host.launch()));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        // The list is saved in the app's private files directory, where the next hosts read it.
        File file = host.app.getFileStreamPath("Audio20782_playlist.json");
        assertTrue(file.exists());

        // A second process reads the saved file instead of expanding.
        assertEquals(3, rows(newHost().launch()));
        assertTrue(events.toString(), events.contains("PLAYLIST_LOADED"));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating savedAtMillis by 25 hours makes the next load report STALE and the list
        // expand again.
        json.put("savedAtMillis", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(3, rows(newHost().launch()));
        assertEquals("PLAYLIST_NOT_LOADED STALE", events.get(0));
        assertTrue(events.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshSpinsUntilExpandedAndKeepsTheRepeatMode() {
        Audio20782 activity = newHost().launch();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        events.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The menu item shows an action view while the refresh runs; it is removed once the list
        // is reported expanded.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals("PLAYLIST_EXPANDED", events.get(0));
        // Playing the first row hands the refreshed list to the player, which must still carry
        // ALL_TRACKS.
        Host.row(activity, 0).performClick();
        host.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(SoundboardService.class).getRepeatMode());
    }

    @Test
    public void intentsAnswerWithTheirStatus() throws Exception {
        // No screen is launched here; intents go straight to the manager. none.json doesn't exist,
        // so LOAD reports NOT_FOUND, and SAVE then answers ERROR_SAVING.
        newHost().deliver(new Intent(PREFIX + "action.LOAD", null, host.app, Audio20782_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "none.json"));
        host.deliver(new Intent(PREFIX + "action.SAVE", null, host.app, Audio20782_PlaylistManager.class));
        // settle runs the queued work on the manager's worker and delivers the broadcasts.
        host.settle();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_SAVING]", events.toString());

        // A cancel stops a load that is under way
        events.clear();
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("p", "P").build()).write(host.app, "p.json");
        Audio20782_PlaylistManager manager = host.service(Audio20782_PlaylistManager.class);
        // The manager's worker looper. Pausing it holds the LOAD in its queue, so the CANCEL
        // arrives before the load has run.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        host.deliver(Audio20782_PlaylistManager.createLoadIntent(host.app, "p.json"));
        host.deliver(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio20782_PlaylistManager.class));
        // Unpausing lets the held LOAD run after the cancel; the only broadcast expected is the
        // cancellation error.
        shadowOf(worker).unPause();
        host.settle();
        assertEquals("[ERROR CANCELLED_LOADING]", events.toString());
    }
}
