/*
 * Plays one playlist at a time through a single MediaPlayer and reports every change by local
 * broadcast. onStartCommand maps the five actions onto play, pause, stop, previous and next. For a
 * playlist the service doesn't hold, play stores the request and fires the caller's load intent.
 * onPlaylistLoaded later delivers the list on the main thread, and takePlaylist runs the stored
 * request. playTrack builds a new player for each track from an asset, a cached download or the
 * source itself, then prepares it asynchronously. The player callbacks move the state from there.
 */
package com.mivorio.dev230101.app214419;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind to it for its state and start it
 * with the play, pause, stop, previous and next actions; it tells them of changes by local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PREFIX = "com.mivorio.dev230101.app214419.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The shared cache that the screens load; downloaded tracks play from it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    /**
     * Live instances, which the playlist manager hands its lists to.
     */
    private static final List<AudioService> instances = new CopyOnWriteArrayList<>();

    /**
     * Who asked for the current playlist; 1 is a screen.
     */
    public int requestSource;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Changed only through setState, which broadcasts each change.
     */
    private State state = State.STOPPED;
    /**
     * When true, a newly prepared track first seeks to resumePosition.
     */
    private boolean autoResume;
    /**
     * Set by playTrack for each track; isStreaming reads it only while the service is active.
     */
    private boolean streaming;
    /**
     * Saved on pause and stop, cleared when a track ends and by resetPosition, and read by
     * onPrepared when autoResume is on.
     */
    private int resumePosition;
    /**
     * A play request for a playlist this service doesn't hold yet, kept until the manager hands it over.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the first track, as in playTrack.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * onStartCommand compares actions through these getters rather than the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered so the playlist callbacks reach this instance; onDestroy removes it.
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        instances.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            // previous and next return false when the list can't move, and then nothing new plays.
            if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex());
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) playTrack(playlist.getCurrentIndex());
        }
        // The system won't recreate the service after killing it, and the playback state lives
        // only in memory.
        return START_NOT_STICKY;
    }

    /**
     * A request naming a playlist this service doesn't hold asks the manager to load it first.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without a playlist id, or with the id of the list already held, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Sending the load intent asks for the list, which arrives later through
                    // onPlaylistLoaded.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // If the load intent was cancelled, no pending request is kept.
                    pendingPlaylistId = null;
                }
            }
            // Nothing plays until takePlaylist receives the list.
            return;
        }
        playTrack(index);
    }

    /**
     * Plays the track at index, or the first one for -1; the paused current track resumes.
     */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) return;
        if (index == -1) index = 0;
        // Resuming skips preparation because the paused player keeps its place.
        if (state == State.PAUSED && player != null && playlist.isCurrentIndex(index)) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // A null item ends the call with the state and the player unchanged.
        if (item == null) return;
        // The old player is released before the new one is built, so two players never run at
        // once.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // try-with-resources closes it right away.
                try (AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                streaming = false;
            }
            else {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
                // A recorded download plays from its file; otherwise the source itself is used, so
                // an uncached web URL streams.
                String cachedPath = cache != null && cache.isCached(item.source) ? cache.getCachedPath(item.source) : null;
                streaming = cachedPath == null && item.isWebUrl();
                player.setDataSource(cachedPath != null ? cachedPath : item.source);
            }
            // prepareAsync returns at once; onPrepared starts playback, or onError reports a
            // failure.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.STOPPED);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        // Track and text broadcasts go out only after setup succeeded, before PREPARING.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        setState(State.PREPARING);
    }

    private void pause() {
        if (state == State.PLAYING) {
            player.pause();
            // The paused position is kept for stop and autoResume.
            resumePosition = player.getCurrentPosition();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        // The position is read only from a started player; a preparing one leaves the earlier
        // value in place.
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        // A stop while already stopped broadcasts nothing.
        if (state != State.STOPPED) setState(State.STOPPED);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Seeks only with autoResume on and a saved position; otherwise the track starts from the
        // beginning.
        if (autoResume && resumePosition > 0) mediaPlayer.seekTo(resumePosition);
        mediaPlayer.start();
        setState(State.PLAYING);
    }

    /**
     * The playlist's repeat mode picks the next track; past the end of the list playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Cleared first so the next track doesn't start at the old position.
        resumePosition = 0;
        // TRACK_ENDED lets the playlist's repeat mode decide; false means playback has run past
        // the end.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The item is fetched before release for the message. Returning true marks the error as
        // handled, so MediaPlayer doesn't also call onCompletion.
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(State.STOPPED);
        broadcastError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
        return true;
    }

    private void setState(State state) {
        this.state = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 1);
        broadcast(intent);
        // Entering PLAYING also sends the position so listeners can sync their progress display.
        if (state == State.PLAYING) {
            Intent position = new Intent(BROADCAST_POSITION_CHANGED);
            position.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
            broadcast(position);
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast from the service carries CATEGORY_DEFAULT, like the cache services'
        // broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Milliseconds into the current track, or -1 with no track under way.
     */
    public int getCurrentPosition() {
        // Preparing and stopped states report -1 because no started player position exists then.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    /**
     * Also true while the track is being prepared, since it starts playing then.
     */
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isActive() {
        return state != State.STOPPED;
    }

    /**
     * Playing a web source that isn't in the cache.
     */
    public boolean isStreaming() {
        return streaming && isActive();
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return isActive() && item != null ? item.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public int getResumePosition() {
        return resumePosition;
    }

    public void resetPosition() {
        resumePosition = 0;
        // Only a started player is moved; otherwise just the saved position is cleared.
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) player.seekTo(0);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Changes the held list itself, so later advances and takePlaylist see the new mode.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager, on its own thread, with a list it read from its file.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The manager calls from its own thread, so the work is posted to the main looper where
        // the service callbacks run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Every live service is offered the list, and takePlaylist decides whether it
                // applies.
                for (AudioService service : instances) service.takePlaylist(loaded);
            }
        });
    }

    /**
     * Called by the playlist manager, on its own thread, with the list it was asked to expand: a
     * service playing that list takes its modes. The expanded tracks come through the screen.
     */
    static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : instances) {
                    // Only services holding the same list take its modes; their own playlist
                    // object stays in place.
                    if (service.playlist != null && service.playlist.isSameAs(original)) {
                        service.playlist.repeatMode = original.repeatMode;
                        service.playlist.shuffleMode = original.shuffleMode;
                    }
                }
            }
        });
    }

    /**
     * Plays a pending request for the list, or swaps in a newer copy of the list it plays, keeping
     * its current track.
     */
    private void takePlaylist(Playlist loaded) {
        // Called on a non-null id, so a null pendingPlaylistId never matches.
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            playTrack(pendingTrackIndex);
        }
        else if (playlist != null && playlist != loaded && playlist.isSameAs(loaded)) {
            AudioItem current = getCurrentItem();
            // The current track is located in the new copy by AudioItem.equals; when it is
            // missing, indexOf passes -1.
            if (current != null) loaded.setCurrentIndex(loaded.items.indexOf(current));
            // Only the repeat mode carries over; shuffle comes from the loaded copy.
            loaded.repeatMode = playlist.repeatMode;
            playlist = loaded;
        }
    }
}
