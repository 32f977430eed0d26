/*
 * Drives the main soundboard screen and its playback service as a user would and reads the results
 * from both sides. Each test gets a launched activity and the running service from host. Taps and
 * button presses are followed by host.settle, and host.play(ms) lets playback run for the given
 * time. Checks read the service's state (playing, paused, stopped, playlist index, repeat mode)
 * and the screen (activated rows, toasts, the status line).
 */
package com.mivorio.dev230101.app214419;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The soundboard screen and its playback service, driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    private Host host;
    private Audio20782 activity;
    private SoundboardService service;

    @Before
    public void launch() {
        host = new Host();
        activity = host.launch();
        // Kept for the whole test, so the repeat test can still read the mode after the activity
        // is destroyed and relaunched.
        service = host.service(SoundboardService.class);
    }

    @After
    public void close() {
        Host.endProcess();
    }

    private View row(int position) {
        return Host.row(activity, position);
    }

    private boolean marked(int position) {
        // The activated state is how a row shows that it is marked as current.
        return row(position).isActivated();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void opensWithTitleRowsAndMenu() {
        assertEquals("Soundboard", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Middle tone", ((TextView) row(1).findViewById(android.R.id.text1)).getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The share item is absent and refresh is present in the options menu.
        assertNull(menu.findItem(R.id.share));
        assertTrue(menu.findItem(R.id.refresh) != null);
        // Called by hand so the check marks reflect the service's repeat mode, which is OFF at
        // start.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksIt() {
        row(2).performClick();
        // Playback starts after queued work runs, so settle comes before any service check.
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getCurrentItem().title);
        assertTrue(marked(2));
        assertFalse(marked(0));
    }

    @Test
    public void transportButtonsDriveTheService() {
        row(0).performClick();
        host.settle();
        press(R.id.pause);
        assertTrue(service.isPaused());
        press(R.id.play);
        assertTrue(service.isPlaying());
        press(R.id.next);
        // Next moves the index from 0 to 1, and prev brings it back to 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        press(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        press(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatButtonCyclesWithToastsAndSurvivesARestart() {
        // Each press moves the mode one step, OFF to ONE_TRACK to ALL, with a toast for each.
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // Full teardown of the first activity; the relaunched one must still show ALL checked, so
        // the mode outlives the activity.
        host.controller.pause().stop().destroy();
        activity = host.launch();
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // From ALL the cycle wraps back to OFF.
        press(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void serviceFollowsTheRepeatModeWhenATrackEnds() {
        // Row 2 is the last of three, and 1500 ms is long enough for it to end; with OFF the
        // service must stop rather than wrap.
        row(2).performClick();
        host.play(1500);
        assertTrue("OFF stops after the last track", service.isStopped());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        row(2).performClick();
        host.play(1500);
        // With repeat all, the end of track 2 wraps to index 0 and playback goes on.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        // With single repeat, the same track restarts, so after 2500 ms the index is still 0.
        host.play(2500);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationDoesNot() {
        row(1).performClick();
        host.settle();
        // The rotation plus recreate is a configuration change, and it must not stop playback.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.controller.recreate();
        host.settle();
        assertTrue(service.isPlaying());

        // Leaving the screen, unlike the rotation, must stop the service.
        host.controller.userLeaving();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void playbackErrorShowsInTheStatusLine() {
        // With no media info for any source, the shadow player can't play row 0, so the service
        // must end stopped and the status line must name the track that failed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        row(0).performClick();
        host.settle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Low tone",
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
