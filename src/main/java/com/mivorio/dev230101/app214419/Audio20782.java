/*
 * Shows a list of sound tracks and lets the user play, pause, step through and repeat them, and
 * set a track as ringtone, notification or alarm sound. The list comes either straight from
 * string-array resources or from a playlist manager service that loads, expands and saves it as
 * JSON and answers with local broadcasts. Playback runs in a bound audio service and download
 * state lives in a bound cache service. Both are bound in onStart and released in onStop, and the
 * receivers registered there feed service events back into the list, seek bar and status text. A
 * background CacheSyncTask matches each track's cache state against files on storage and against
 * the player. Playback is stopped when the screen is left for good, but not when it is only being
 * recreated.
 */
package com.mivorio.dev230101.app214419;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard screen: lists the tracks of a playlist and controls playback through the audio service.
 */
public class Audio20782 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Preferences file holding the repeat mode
    private static final String PREFS_NAME = "com.mivorio.dev230101.app214419.SoundBoardActivity";
    /**
     * Key under which setRepeatMode stores the RepeatMode constant name; loadRepeatModePref reads
     * it back with OFF as the default.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * 24 * 60 * 60 * 1000 milliseconds. It is the maximum playlist age passed to the manager when
     * loading, except when a track info dialog is being restored, which passes 0.
     */
    private static final long MILLISECS_24_HOURS = 86400000L;

    // Request code for the system "modify system settings" screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean adsEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentHelper materialHelper = new MivorioActivity.ParentHelper();

    /**
     * Playlist of available audio tracks
     */
    private Playlist playlist;

    /**
     * Text to show (listening to...)
     */
    private String statusText;

    /**
     * Object for accessing player features
     */
    private AudioService audioService;

    /**
     * Object for accessing cache features
     */
    private AudioCacheService audioCacheService;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheServiceBound;
    private CacheHolder cacheHolder;
    /**
     * The sync task most recently started. startCacheSync cancels it before starting another, and
     * onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Broadcast receivers
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Handles load, expand, save and error results from the playlist manager; registered in
     * onStart and unregistered in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Manager for broadcast receivers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Index of parent activity in array of top-level activities
     */
    int parentIndex = -1;

    // Ringtone request waiting for a permission or settings result
    private int pendingRingtoneType = -1;
    /**
     * Track position that waits together with pendingRingtoneType (1 ringtone, 2 notification, 3
     * alarm). Both go back to -1 together once the request is done, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Which player is currently active?
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track info
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is saved in onSaveInstanceState and reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. onPrepareDialog reads it to start the lookup, and the
     * callbacks clear it when done; it is also saved with the instance state.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Source whose stream metadata lookup last failed; onPrepareDialog skips a new lookup for that
     * same source. Volatile makes a write on one thread visible to readers on another.
     */
    volatile String lastErrorHtml;    // Source of the last stream whose metadata could not be read

    // Configuration-related state
    private boolean configChanging;   // Is the activity's configuration in the process of changing?
    /**
     * True while the info dialog is open. It is saved with the instance, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;

    // Toast
    private Toast toast = null;

    private int toolbarColor = -536870913;
    private int toolbarDarkColor = -536870913;
    /**
     * Last vibrant color passed to onToolbarSwatchReady.
     */
    private int toolbarSwatch;

    // UI elements and their state
    private MenuItem refreshMenuItem; // Animated progress indicator
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached by setStatusText. playTrackAt and onStop set it to null, so the next status update
     * looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Blink phase used by blinkRunner: true while the current time view is hidden.
     */
    private boolean currentTimeHidden = false;

    /**
     * Created with the activity, so work posted to it runs on the main thread whatever thread the
     * lookup callback came from.
     */
    private final Handler handler = new Handler();

    /**
     * Activity lifecycle tracking vars
     */
    // Rotation when activity is created
    private int initialRotation = -1;

    /**
     * Switches, etc.
     */
    // Service state
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind has been requested, so onStart does not bind a second time while the
     * connection is still pending. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceStartRequested = false;

    // What can the user do with a track?
    private boolean ringtoneEnabled = true;
    /**
     * These flags, together with ringtoneEnabled, decide both whether a context menu entry is
     * added and whether onContextItemSelected acts on it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;

    // Should share items be in the action bar?
    private boolean shareInActionBar = false;

    // Refresh (action bar item) state
    private boolean playlistExpandable;
    /**
     * Whether the refresh spinner should be showing. It stays true when progress was requested
     * before the menu item existed, so onCreateOptionsMenu can start the spinner later; it is
     * saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    // Starting a previous playlist might also provide a specific track to play
    private int autoPlayTrackIndex = -1;
    /**
     * Request to play the first track once both a playlist and the service are available; cleared
     * once it has been acted on.
     */
    private boolean autoPlayPending;

    // Playlist view
    protected RecyclerView playlistRecycler;
    /**
     * Used to restore and save the first visible row between sessions.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the "listening to" text for a track
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty unless the item has a title or a source. Whatever it holds, the result is
        // wrapped in the listening_to string at the end.
        String result = "";
        if (item != null) {
            String title  = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;

                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean albumAvailable  = (album  != null && album.length()  > 0);
                boolean yearAvailable   = (year   != null && year.length()   > 0);

                // Examples: title Song, artist Band, no album, year 1999 gives "Song (Band,
                // 1999)". Only album LP and year 1999 give "Song (LP, 1999)". With no extra fields
                // the text is just "Song".
                if (artistAvailable || albumAvailable || yearAvailable) {
                    title += " (";
                    if (artistAvailable) {
                        title += artist;
                        if (albumAvailable) title += ", " + album;
                        if (yearAvailable) title += ", " + year;
                    }
                    else if (albumAvailable) {
                        title += album;
                        if (yearAvailable) title += ", " + year;
                    }
                    else if (yearAvailable) {
                        title += year;
                    }
                    title += ")";
                }

                // Web tracks also carry their address, so "Song (Band)" becomes "Song (Band)"
                // followed by a space and the source.
                if (item.isWebUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.source;
                }

                result = title;
            }
            else {
                // An untitled item falls back to its raw source. With neither a title nor a
                // source, the empty string goes into the format.
                String source = item.source;
                if (source != null && source.length() > 0) result = item.source;
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Service binding helper methods
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service; the cast expects every service bound
            // through this connection to hand out a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Three cases. A service with no list, or an empty one, takes this playlist. A service
            // already holding the same list is adopted, so the activity and the service share one
            // Playlist object and its cursor. A service on some other non-empty list is left as it
            // is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist loaded - OR the service's playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.requestSource = 1;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's playlist
                    playlist = servicePlaylist;
                    audioService.requestSource = 1;
                    audioService.setAutoResume(false);

                    // Refresh adapter and view
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                    // The adapter still points at the old object, so it is given the adopted one.
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // A track index from the launching intent takes priority over a plain auto-play
                // request. Both are cleared so each fires once, and playTrackAt hands this
                // playlist to the service even in the other-list case above.
                if (autoPlayTrackIndex >= 0) {
                    // Play the selected track
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Play the first track
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept. playTrackAt checks serviceBound to decide whether to bind
            // again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same ServiceBinder unwrapping as for the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;

            // Make sure the service has the shared cache loaded
            AudioCacheService service = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // Three starting points. With no cache loaded yet, it switches with false. With a
                // cache loaded but no file name, it switches with true. With a different named
                // cache, that cache is saved and closed before switching.
                if (service.cacheMap != null) {
                    if (!cacheFilename.equals(service.currentFile)) {
                        if (service.currentFile == null || service.currentFile.length() <= 0) {
                            service.switchCache(cacheFilename, true);
                        }
                        else {
                            service.saveCache(service.currentFile);
                            service.closeCache(service.currentFile);
                            service.switchCache(cacheFilename, false);
                        }
                    }
                }
                else {
                    service.switchCache(cacheFilename, false);
                }
            }
            // The sync starts only now because the task does nothing until audioCacheService is
            // set.
            startCacheSync();

            // Merge the activity's own cache file into the shared one and delete it
            service = audioCacheService;
            // The older per-activity cache is merged into the shared one by AudioCacheLoader,
            // which is asked to delete it afterwards. The merge is skipped when the cache service
            // has recorded that file as not found, or when it is the file in use.
            String legacyCacheFilename = "Audio20782_cache.dat";
            if (legacyCacheFilename.length() > 0
                    && !AudioCacheService.wasNotFound(service, legacyCacheFilename)
                    && !legacyCacheFilename.equals(service.currentFile)) {
                Intent mergeIntent = new Intent(service, AudioCacheLoader.class);
                mergeIntent.putExtra("com.mivorio.dev230101.app214419.extra.FILENAME", legacyCacheFilename);
                mergeIntent.putExtra("com.mivorio.dev230101.app214419.extra.MERGE_AND_DELETE", true);
                service.startService(mergeIntent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // onStart binds again once this flag is false; audioCacheService itself is kept.
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };

    // Toggles the current time view on and off
    private RepeatingRunnable blinkRunner = new RepeatingRunnable(new Runnable() {
        @Override
        public void run() {
            // Each run flips the view between visible and invisible, so repeated runs make the
            // elapsed time blink. Nothing happens before the view has been looked up.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    // Updates the seek bar and time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // A position of -1 means the service has no position. The seek bar receives it as
                // it is, and the text shows 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself one second later only while playing. The loop therefore ends on
                // pause or stop and has to be posted again to resume.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio20782.this.positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Broadcast receivers
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this same playlist, so events
            // from another list cannot change this screen. Actions registered in onStart that have
            // no branch here have no effect.
            if (!isPlayingCurrentPlaylist()) {
                // Probably leftover broadcast from a previously-played playlist
                return;
            }

            if ("com.mivorio.dev230101.app214419.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev230101.app214419.extra.PLAYER_TYPE", 0);

                // Update the playlist
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                // A state change redraws the whole list so every row reflects the new player
                // state.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev230101.app214419.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.mivorio.dev230101.app214419.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Also update the current time view
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.mivorio.dev230101.app214419.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev230101.app214419.extra.ERROR_MESSAGE");
                // An error replaces the status line; a broadcast without a message is ignored.
                if (error != null) setStatusText(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214419.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app214419.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the service have our playlist loaded?
                boolean autoPlay = false;
                // Decided before playlist is replaced, so it compares the service's list with the
                // previous one. The new list goes to the service only if the service had none or
                // was on this same list. autoPlay can be true only when audioService is set, which
                // the call below relies on.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    autoPlay = (servicePlaylist == null ||
                        servicePlaylist.isSameAs(playlist));
                }

                // Modes come from the preferences, not from the loaded file, so the user's last
                // choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio20782_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters. The sync first moves the service's cursor and resume point
                    // onto the new object. The view and cache states are then rebuilt from that
                    // object, and savePlaylist stores it through the manager.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.requestSource = 1;
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load failed entirely: build the playlist again
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the service have our playlist loaded?
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    autoPlay = (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio20782_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as for a loaded list, but without savePlaylist: the expand
                    // request already asked the manager to save after expanding.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.requestSource = 1;
                    }
                }

                // The spinner stops whether or not the manager handed over a list.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other name. Only an expansion error needs a
                    // reaction here: the spinner stops.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a loaded playlist to the service, keeping the service's current track when it is in the list
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing with a null loaded list or no service. When the service has no playlist,
        // the loaded list is handed over as it is, without cursor matching or resume point.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                Playlist current = playlist;
                boolean identical;
                if (current != servicePlaylist) {
                    // Compares the activity's current list with the service's field by field,
                    // which is stricter than isSameAs. The same object counts as identical without
                    // comparing.
                    identical = current != null
                            && ObjectUtil.equal(servicePlaylist.sourceType, current.sourceType)
                            && ObjectUtil.equal(servicePlaylist.id, current.id)
                            && ObjectUtil.equal(servicePlaylist.name, current.name)
                            && ObjectUtil.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtil.equal(servicePlaylist.url, current.url)
                            && ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtil.equal(servicePlaylist.updatedTime, current.updatedTime)
                            && ObjectUtil.equal(servicePlaylist.items, current.items)
                            && ObjectUtil.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                }
                else {
                    identical = true;
                }

                if (!identical) {
                    // A service on a different list keeps it: the method returns before handing
                    // the loaded list over.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) return;

                    // Existing service playlist cursor provides a clue
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's cursor is trusted only when it points at the item the service
                    // is actually on. Otherwise the track is searched for in the loaded list,
                    // first by equals, then by source ignoring case. Example: service on a.mp3
                    // with cursor -1, loaded sources [b.mp3, A.MP3] and no equal item gives
                    // position 1.
                    if (position == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        // Look for the service's track in the loaded list
                        AudioItem serviceItem = audioService.getCurrentItem();
                        position = -1;
                        if (serviceItem != null) {
                            if (loadedPlaylist.items != null) {
                                for (int i = 0, n = loadedPlaylist.items.size(); i < n; i++) {
                                    if (serviceItem.equals(loadedPlaylist.items.get(i))) {
                                        position = i;
                                        break;
                                    }
                                }
                            }
                            if (position == -1) {
                                // Fall back to the same source
                                String mediaId = serviceItem.source;
                                if (loadedPlaylist.items != null && mediaId != null) {
                                    for (int i = 0, n = loadedPlaylist.items.size(); i < n; i++) {
                                        if (mediaId.equalsIgnoreCase(loadedPlaylist.items.get(i).source)) {
                                            position = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A position that was not found stays -1, and the loaded list's cursor is left
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(position)) loadedPlaylist.setCurrentIndex(position);
                }
                // The resume point is copied even when the lists were identical, so the hand-over
                // below keeps the playback position.
                loadedPlaylist.resumePosition = audioService.getResumePosition();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.requestSource = 1;
        }
    }

    /**
     * Plays track based on user action
     * @param positionInAdapter  Position in playlist adapter
     */
    private void playTrackAt(int positionInAdapter) {
        // The cursor moves before the item is read, so the service sees the chosen track as
        // current when it receives the list. A null adapter, or a position the adapter does not
        // resolve to an item, stops here.
        if (playlist != null) playlist.setCurrentIndex(positionInAdapter);

        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        if (adapter != null) trackItem = adapter.getItem(positionInAdapter);

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.requestSource = 1;
            audioService.setAutoResume(false);

            // The track index also travels as an extra. The action and class come from the bound
            // service, so the request reaches whichever service type is bound.
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev230101.app214419.extra.TRACK_INDEX", positionInAdapter);
            startService(playIntent);
            // Forces setStatusText to look up the title view again.
            trackTitleView = null;
            // audioService can outlive a disconnect, so the bind is renewed with the same intent;
            // serviceStartRequested lets onStop release it.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /*
        Save ringtone state in case of external storage permission request
    */
    private void setAsRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Stored first because the permission answer arrives later in onRequestPermissionsResult,
        // which reads the track index from here. The ringtone type doubles as the permission
        // request code, 1 to 3.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user, then request the permission if they agree
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    // Both positive and negative clicks arrive here because
                                    // showPermissionDialog uses this one listener for both
                                    // buttons. Only OK goes on to the system prompt; anything else
                                    // drops the pending request.
                                    case Dialog.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio20782.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // The permission is already held: 1, 2 and 3 map to ringtone, notification and alarm,
            // and the pending request ends at once. Any other value sets nothing.
            switch (ringtoneType) {
                case 1: setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
        Ask the user to allow modifying system settings before setting a sound
    */
    private void requestWriteSettingsThenSet(int ringtoneType, int trackIndex) {
        // The choice waits in the pending fields while the system settings screen is open.
        // onActivityResult resumes it under REQUEST_WRITE_SETTINGS if writing was allowed.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own page of the write-settings
                                // screen instead of the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev230101.app214419"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing the given maximum age. The
     * outcome is handled by playlistReceiver's PLAYLIST_LOADED or PLAYLIST_NOT_LOADED branch.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.action.LOAD",
                null, this, Audio20782_PlaylistManager.class);
        i.putExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.FILENAME", "Audio20782_playlist.json");
        i.putExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Called by the stream lookup callback or directly from onPrepareDialog. It clears the lookup
     * state at once and posts the dialog work so it runs on the main thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) handler.post(new Runnable() {
            @SuppressWarnings("deprecation")
            public void run() {
                Audio20782.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast = "";
                // Metadata counts as missing when it is null or the shared empty instance,
                // compared by identity. With data, the stream's song title goes two line breaks
                // below the item title. Status, listener counts, peak, maximum and bitrate then
                // fill one line each.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? item.title + newline + newline + metadata.getSongTitle() : item.title;
                    shoutcast = getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                }

                // Stream info has no artist, album or year, so those fields are emptied and
                // onPrepareDialog hides their sections.
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog leads to onPrepareDialog, which copies these fields into the views.
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastError(item.source);
            }
        });
    }

    /**
     * Writes the mode to the service, the playlist and the preferences, so getRepeatMode returns
     * it next time. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One toast is reused, so repeated taps replace its text instead of queueing new
            // toasts. A null or empty message shows no toast.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which has to tell them apart by the button argument.
     * Dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                  DialogInterface.OnClickListener okOnClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okOnClickListener)
                .setNegativeButton(android.R.string.cancel, okOnClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True only with a bound cache service and a non-empty path whose resolved file exists.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String cachedPath) {
        return audioCacheService != null && cachedPath != null && cachedPath.length() > 0
                && new File(audioCacheService.getCachedFilePath(cachedPath)).exists();
    }

    /**
     * Syncs the list's cache states anew, once the cache service is bound and again when a list
     * arrives from the playlist manager after that.
     */
    private void startCacheSync() {
        // A running sync is asked to cancel before the new one starts. The new task reads the
        // playlist and services through its activity reference.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * False for a null source or for the source whose stream lookup last failed, which keeps
     * onPrepareDialog from querying a failing stream again.
     */
    private boolean isDifferentFromLastError(String source) {
        return source != null && !source.equals(lastErrorHtml);
    }

    /**
     * Keeps the text in statusText for onSaveInstanceState and shows it in the title view, which
     * is looked up lazily and cached.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Looked up lazily and cached like the title view; without that view in the layout, the text
     * is dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void startPlaylistExpand() {
        final Intent i = new Intent("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio20782_PlaylistManager.class);
        // The manager is seeded with an empty playlist carrying the id, source type, current modes
        // and owner class. The resource array ids that follow tell it where the tracks come from.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio20782/playlist_0";
        builder.sourceType = Playlist.Source.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio20782_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio20782_track_files);
        i.putExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio20782_track_titles);
        i.putExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio20782_track_descriptions);
        i.putExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio20782_track_types);
        i.putExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.FILENAME", "Audio20782_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist.
        i.putExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner shows until the PLAYLIST_EXPANDED broadcast or an expansion error hides it.
        showRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (this.playlistRecycler == null) return;

        // The first call creates the adapter, passing this activity for its first three arguments.
        // Later calls only swap in the current list.
        if (this.playlistRecycler.getAdapter() == null) {
            this.playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistRecycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        // Scrolls back to the first visible row saved in preferences.
        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            // Handle requests to play the selected track
            boolean autoPlay = false;
            // An auto-play request starts playback only when the service is stopped, or paused on
            // a different list. A service that is playing, or paused on this list, is left alone.
            // Either way the request is used up; without a service it waits for
            // onServiceConnected.
            if (autoPlayTrackIndex >= 0) {
                // The loaded list is requested: start playing with specific requested track
                boolean identical = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !identical)) {
                    // Play the requested track
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlay = true;
            }
            else if (autoPlayPending) {
                // The loaded list is requested: play the first track
                boolean identical = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !identical)) {
                    // Play the first track
                    playTrackAt(0);
                }

                autoPlay = true;
            }
            if (autoPlay) autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins. Because loadRepeatModePref defaults to OFF, it returns null only
     * without a preferences object; only then do the playlist, the service and OFF decide, in that
     * order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            // Check playlist and current service, in that order.
            if (this.playlist != null)        result = playlist.repeatMode;
            else if (this.audioService != null) result = this.audioService.getRepeatMode();
            else                          result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Gives SEQUENTIAL, the shuffle mode used for built, loaded and expanded playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            // Check playlist and current service, in that order.
            if (this.playlist != null)           result = playlist.shuffleMode;
            else if (this.audioService != null) result = this.audioService.getShuffleMode();
            else                              result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String id = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(id);
        }
        return result;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 when nothing has been saved yet; saveListPosition writes the value.
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Calling this when view not yet populated may return -1
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // Falls back to row 0 so a screen left before layout does not store -1.
            if (position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service holds a list that isSameAs this one. It gates service
        // broadcasts and the previous and next buttons.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Only API 23 and later make the user allow writing system settings; earlier versions
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // Defaults to true, so a device without a telephony manager is treated as able to make
        // calls. Only PHONE_TYPE_NONE counts as no telephony.
        boolean makesCalls = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) makesCalls = false;
        }

        return makesCalls;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, an item at the index, not a live
        // stream, and telephony when the type is ringtone. Each failure shows a long toast naming
        // the problem.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // TYPE_RINGTONE does not work on devices without telephony
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The work goes to SetRingtoneService with the item, the playlist's
                            // folder and the RingtoneManager type.
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev230101.app214419.SetRingtoneService.AUDIO_ITEM", trackItem);
                            i.putExtra("com.mivorio.dev230101.app214419.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev230101.app214419.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        // Only the three RingtoneManager types have a name. Every call in this class passes one of
        // them, and any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    private static String getAnalyticsEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    private void showRefreshProgress() {
        // Before the menu item exists, refreshAnimating records the request, and
        // onCreateOptionsMenu calls back here once the item is there. With the item present, a
        // spinner replaces its action view and the flag is cleared.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        refreshAnimating = (refreshMenuItem == null);
    }

    private void hideRefreshProgress() {
        // Removing the action view brings back the item's normal icon.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshAnimating = false;
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.action.SAVE",
                null, this, Audio20782_PlaylistManager.class);
        i.putExtra("com.mivorio.dev230101.app214419.PlaylistManager.extra.FILENAME", "Audio20782_playlist.json");
        // The list to save is set as the manager's current playlist before the request is sent.
        Audio20782_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Callback for when an item has been selected.
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    // Callback from the view holder to register for context menu.
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Adds nothing for a missing list or an out-of-range position.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            contextMenu.setHeaderTitle(trackItem.title);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share), and the
        // item id carries the track position, which onContextItemSelected reads back. Ringtone is
        // offered only on devices with telephony.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands this playlist to the service and starts at the playlist's cursor, or at 0
        // without a playlist, with player type 1.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.requestSource = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev230101.app214419.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev230101.app214419.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this list. Otherwise
            // they just move this playlist's cursor and redraw the list.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // An item id of -1 carries no track position, so the superclass handles the item.
        if (menuItemIndex == ListView.INVALID_POSITION) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // The system settings permission is checked first. Without it the settings screen
                // opens and the request resumes in onActivityResult; with it, the storage
                // permission step follows at once.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(1, menuItemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(2, menuItemIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(3, menuItemIndex);
                    }
                }
                break;
            }
            case 4: { // Share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuItemIndex);
                        if (trackItem != null) {
                            // Shares the track's listening text as plain text; the parent group's
                            // title becomes the text if it is empty.
                            String description = buildNowPlayingText(trackItem);

                            if (description.length() == 0) {
                                // Set default description
                                String group = ActivityTitles.getTitle(this, parentIndex);
                                description = getString(R.string.listening_to, group);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) startActivity(intent);
                }
                break;
            }
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        // The lookup itself starts in onPrepareDialog, which showDialog triggers
                        // and which reads pendingTrack.
                        pendingTrack = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: { // Download, then play
                if (playlist == null) break;

                AudioItem trackItem = playlist.getItem(menuItemIndex);
                // Only downloadable tracks that are not live streams qualify.
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    // Fresh request codes keep each PendingIntent separate, so an earlier one with
                    // an equal intent is not reused in place of this one.
                    int intentId = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = trackItem.title;

                    // This is the play request fired after the download. It carries the track
                    // index, player type 1, the playlist id, the manager's action prefix, the
                    // title if any, and a pending load of the saved playlist.
                    Intent servicePlayIntent = new Intent("com.mivorio.dev230101.app214419.audio.action.PLAY",
                            null, this, AudioService.class);
                    servicePlayIntent.putExtra("com.mivorio.dev230101.app214419.extra.TRACK_INDEX", menuItemIndex);
                    servicePlayIntent.putExtra("com.mivorio.dev230101.app214419.extra.PLAYER_TYPE", 1);

                    if (currentPlaylist != null) {
                        servicePlayIntent.putExtra("com.mivorio.dev230101.app214419.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    servicePlayIntent.putExtra("com.mivorio.dev230101.app214419.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio20782_PlaylistManager.getActionPrefix());
                    boolean hasTitle = (title != null && !title.isEmpty());
                    if (hasTitle) {
                        servicePlayIntent.putExtra("com.mivorio.dev230101.app214419.extra.TITLE", title);
                    }

                    Intent playlistLoadIntent = Audio20782_PlaylistManager.createLoadIntent(this,
                            "Audio20782_playlist.json");
                    servicePlayIntent.putExtra("com.mivorio.dev230101.app214419.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                    PendingIntent servicePlayPendingIntent =
                            PendingIntent.getService(this, intentId, servicePlayIntent, 0);

                    if (servicePlayPendingIntent != null) {
                        // A bound cache service downloads directly and fires the play intent.
                        // Otherwise the cache service is started with a download action that
                        // carries the play intent and autoplay on.
                        if (audioCacheService != null) {
                            // Use service
                            audioCacheService.download(trackItem.source, false, true, servicePlayPendingIntent);
                        }
                        else {
                            // Start service
                            Intent predownloadIntent = new Intent(
                                    "com.mivorio.dev230101.app214419.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            predownloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.FROM_URI",
                                    trackItem.source);
                            predownloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY", true);
                            predownloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY_INTENT",
                                    servicePlayPendingIntent);
                            startService(predownloadIntent);
                        }
                        String eventName = getAnalyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: { // Add to background cache
                if (playlist == null) break;

                AudioItem trackItem = playlist.getItem(menuItemIndex);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    // Queues the download without playing, either directly or by starting the
                    // cache service with autoplay off.
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(trackItem.source);
                    }
                    else {
                        // Start service
                        Intent predownloadIntent = new Intent(
                                "com.mivorio.dev230101.app214419.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        predownloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.FROM_URI",
                                trackItem.source);
                        predownloadIntent.putExtra("com.mivorio.dev230101.app214419.extra.AUTOPLAY", false);
                        startService(predownloadIntent);
                    }
                }
                break;
            }
            case 13: { // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        AudioCacheService service = audioCacheService;
                        String mediaId = trackItem.source;
                        if (service.cacheMap != null && mediaId != null && mediaId.length() > 0) {
                            CacheItem.CacheState state = service.cacheMap.getStatus(mediaId);
                            // Only queued or downloading items can be cancelled. The request goes
                            // to FileDownloader with the source, the current time and the active
                            // cache file name.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.mivorio.dev230101.app214419.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214419.extra.FROM_URI", mediaId);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214419.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app214419.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {// Play
                playTrackAt(menuItemIndex);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case 16: {// Pause
                if (audioService == null || playlist == null) break;
                // Pause and stop act only on the service's current track of this same list; any
                // other row is ignored.
                if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(menuItemIndex)) break;
                audioService.requestSource = 1;
                audioService.setAutoResume(false);
                Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
                break;
            }
            case 17: {// Stop
                if (audioService == null || playlist == null) break;
                if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(menuItemIndex)) break;
                audioService.requestSource = 1;
                audioService.setAutoResume(false);
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
                break;
            }
            case 18: {// Reset
                if (audioService == null || playlist == null) break;
                boolean changed = false;
                // On the current track the player position is reset as well. Either way the stored
                // progress goes back to 0 when the cache service is bound, and the list is redrawn
                // only if something changed.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.requestSource = 1;
                    audioService.setAutoResume(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemId(menuItemIndex), 0);
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemId(menuItemIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            }
            case 19: { // Remove download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        // Deletes through the bound cache service, or by starting the cache
                        // service with a delete action.
                        if (audioCacheService != null) {
                            audioCacheService.delete(trackItem.source);
                        }
                        else {
                            // Start service
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev230101.app214419.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev230101.app214419.extra.FROM_URI",
                                    trackItem.source);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Each handled group reports the event as consumed, even when its checks stopped it early.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen. If writing is now allowed, the stored ringtone
        // request goes on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered with it in onStart, so it must exist before then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final Intent intent = getIntent();

        // Set up the toolbar
        setToolbarTitle(R.string.Audio20782_activity_title);

        // Set up the list
        this.playlistRecycler = this.findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when rows change.
        this.playlistRecycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistRecycler.setLayoutManager(this.layoutManager);

        // Find the index of this activity in the array of classes owned by top-level activity
        if (parentIndex == -1) {
            // Compares this class's full name with the package name plus each array entry, and the
            // first match becomes parentIndex, used for the default share text. Example: entries
            // [A, Audio20782] under package p match p.Audio20782 at index 1.
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0; i < activityClassNames.length; i++) {
                if (name.equals(packagePrefix + activityClassNames[i])) {
                    parentIndex = i;
                    break;
                }
            }
        }

        // Read saved state
        boolean savedGettingTrack = false;
        // Reads back the fields onSaveInstanceState wrote, under the same keys. A saved pending
        // track means a lookup was under way.
        if (savedInstanceState != null) {
            savedGettingTrack = false;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) savedGettingTrack = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown right away.
            if (statusText != null) setStatusText(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check intent
        if (intent != null) {
            // -1 when the launching intent names no track to play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get the loaded data
        if (!Audio20782_PlaylistManager.isRunning(this)) {
            // The playlist manager is not running. Load the playlist (may be expandable)
            this.playlistExpandable = Playlist.isExpandable(this);
            // An expandable list is loaded from the manager's saved file and arrives through
            // playlistReceiver. A restored info dialog or lookup passes 0 as the maximum age
            // instead of 24 hours.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge =
                        (savedGettingTrack || showingTrackInfo) ?
                                0 :
                                MILLISECS_24_HOURS;
                requestPlaylistLoad(maxAge);
            }
            else {
                // Track list is fixed, but it is still handled as a playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio20782/playlist_0";
                builder.origin = Playlist.Builder.Origin.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio20782_track_files),
                        resources.getStringArray(R.array.Audio20782_track_titles),
                        resources.getStringArray(R.array.Audio20782_track_descriptions),
                        resources.getStringArray(R.array.Audio20782_track_types));
                builder.sourceType = Playlist.Source.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Built from the four parallel resource arrays and shown at once.
                this.playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // The manager is running
            if (savedInstanceState == null) {
                // Only a first start decides whether the list is expandable; a recreated screen
                // keeps its restored flags. The list itself comes later from the running manager's
                // broadcast.
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner comes back if the manager is still expanding.
            if (Audio20782_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Enable background music while app is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation the activity was created with
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Kept for onPause, which compares against it to tell a rotation from leaving the screen.
        if (display != null) initialRotation = display.getRotation();
    }

    // Dialog ids
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Shows indeterminate progress while track info is fetched. Cancelling it while a
                // lookup runs cancels the lookup and removes the dialog, so it is built again next
                // time.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Audio20782.this.trackInfoTask != null) {
                            Audio20782.this.trackInfoTask.cancel(true);
                            Audio20782.this.trackInfoTask = null;
                            Audio20782.this.pendingTrack = null;
                            Audio20782.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The info view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not bring the dialog back.
                                Audio20782.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio20782.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The title falls back to the no-title string. Each section (artist, album, year,
            // stream status, description) shows its heading, line and text when its field has
            // text, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio20782.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams are queried for stream metadata unless the same source failed last
                // time. In that case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastError(item.source)) {
                        pendingTrack = item;
                        StreamInfoCallback callback = new StreamInfoCallback() {
                            @Override
                            public void onStreamInfo(TrackMetadata metadata) {
                                // A failed lookup records the source, so the next request for it
                                // skips the lookup.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    lastErrorHtml = item.source;
                                }
                                showTrackInfoDialog(item, metadata);
                            }
                        };
                        trackInfoTask = new StreamInfoTask(callback);
                        ((StreamInfoTask) trackInfoTask).execute(item.source);
                    }
                    else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrack = item;
                    // Other tracks are read for tags. The callback closes the progress dialog and
                    // fills the info fields, keeping the item's own title when the tag has none.
                    TagInfoCallback callback = new TagInfoCallback() {
                        @Override
                        @SuppressWarnings("deprecation")
                        public void onTagInfo(String title, String artist, String album, String year) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            pendingTrack = null;
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened by descriptor, under the playlist's folder when one is
                    // set. An IOException ends the lookup and closes the progress dialog.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            // Assets live under the playlist's folder; a restored screen may not
                            // have its playlist yet
                            String fullPath = item.source;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(fullPath));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) handler.post(new Runnable() {
                                @SuppressWarnings("deprecation")
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    else {
                        // Remaining sources are handed to RemoteInfoTask as source strings.
                        trackInfoTask = new RemoteInfoTask(callback);
                        ((RemoteInfoTask) trackInfoTask).execute(item.source);
                    }
                }
            }
            else {
                // No pending item, for example when the dialog is prepared again after its lookup
                // ended. Removal is posted so it happens after preparation returns.
                if (handler != null) handler.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    public void run() {
                        Audio20782.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show the share item in the action bar?
        if (shareInActionBar) {
            // When shareInActionBar is set, the share item is pinned to the action bar with an
            // icon; otherwise it is removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            // Hide the share item
            menu.removeItem(R.id.share);
        }

        // Refresh item only for expandable playlists
        if (needRefreshAction) {
            // The refresh item is kept only while needRefreshAction is set. A spinner requested
            // before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the superclass to let Android add main menu items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // If the player is running and the activity is really being destroyed
        if (audioService != null && !configChanging) {
            // configChanging is true only between onRetainCustomNonConfigurationInstance and the
            // next onPause, so a rotation does not stop playback here.
            if (audioService.isPlaying()) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        // Any running info lookup is cancelled and dropped together with its pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // Unhook the service
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selections
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen has nothing to jump to; the item only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first, and refreshPlaylistView restores it once the
            // rebuilt list arrives. The list is then rebuilt from resources through the manager.
            case R.id.refresh: {
                // Remember the state of the menu
                saveListPosition();

                // Kick off the task
                startPlaylistExpand();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String description = "";

                // While the service is active, its now-playing text is used unless it equals the
                // no-track text, followed by the web source if any. Otherwise the playlist's
                // current item is described, and an empty result falls back to the parent group's
                // title.
                if (audioService != null && audioService.isActive()) {
                    String tag = audioService.getNowPlayingText();
                    if (tag != null && tag.length() > 0 &&
                            !tag.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, tag);
                    }

                    // If it also has a web source, append it
                    AudioItem defaultItem = audioService.getCurrentItem();
                    if (defaultItem != null && defaultItem.isWebUrl()) {
                        if (description.length() > 0) description += " ";
                        description += defaultItem.source;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (description.length() == 0) {
                    // Set default description
                    String group = ActivityTitles.getTitle(this, parentIndex);
                    description = getString(R.string.listening_to, group);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a playlist; without one the item is passed to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                // Stop counts as handled even without a service.
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop playback when leaving the activity, but not on a rotation
        if (audioService != null && audioService.isPlaying()) {
            // Playback stops on pause unless the display rotation differs from the one at
            // creation, which marks a rotation in progress.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Cleared here so a retain from an earlier configuration change cannot suppress a later
        // stop in onDestroy or onUserLeaveHint.
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Translate repeat mode constants to resource ids
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without a case, checks the off item; ONE_TRACK and ALL_TRACKS
                // check their own items.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }

                // Check the selection
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            // Codes 1 to 3 are the ringtone types used as request codes, and the track comes from
            // pendingTrackIndex. A denial, or the empty result of a cancelled prompt, sets
            // nothing.
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1: setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
                        case 2: setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                        case 3: setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request ends here whatever the answer, including codes handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable playlists are built again or reloaded when the activity comes back
        if (this.playlistExpandable) {
            // The manager's last recorded status decides. EXPANDED starts another expansion, SAVED
            // reloads with the 24-hour age, and any other status does nothing.
            AdManager.refresh();
            PlaylistStatus status = Audio20782_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(MILLISECS_24_HOURS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is being recreated for a configuration change, so onDestroy and
        // onUserLeaveHint leave playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys match those read in onCreate. The pending track is stored only while a lookup is
        // running.
        if (pendingTrack != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is open; otherwise no offset is
        // saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested marks a bind that is still waiting for its connection, so a quick
        // restart does not bind twice.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent playIntent = new Intent("com.mivorio.dev230101.app214419.soundboard.action.START",
                    null, this, SoundboardService.class);
            playIntent.putExtra("com.mivorio.dev230101.app214419.extra.PLAYER_TYPE", 1);
            // Binds the soundboard service with its start action and player type 1;
            // audioConnection fills in audioService when it connects.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, then unregistered and set to
        // null in onStop, so the next start registers it again. Local broadcasts keep these events
        // inside the app.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214419.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214419.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214419.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214419.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214419.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214419.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app214419.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is busy, so the next start can reload it.
        if (playlistExpandable &&
                !Audio20782_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is let go as well.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so later updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner stops, and refreshAnimating is cleared with it.
        hideRefreshProgress();
    }

    /**
     * Keeps the toolbar swatch color when one is available.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
        // Only vibrantColor is kept, and a value of -1 leaves the previous swatch in place.
        if (vibrantColor != -1) this.toolbarSwatch = vibrantColor;
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop the player when the user leaves, unless the configuration is changing
        if (audioService != null && !configChanging) {
            // Called when the user chooses to leave the screen. Playing audio is stopped unless a
            // configuration change is under way.
            if (audioService.isPlaying()) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20782_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the class names of the activities under the parent activity
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Is this an activity that displays details for a parent/master activity?
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return materialHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Syncs the cache states of the playlist's tracks with the files on storage and the player state
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheSync before execute. The task reads the activity's fields from its
         * background thread.
         */
        Audio20782 activity;

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the sync changed something and the task was not
            // cancelled.
            if (!isCancelled() && result && activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                // Read-only storage also counts as ready, because only the existence of files is
                // checked.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                // Queued items are queued again only when automatic download is on.
                boolean autoDownload = AutoDownloadSettings.isEnabled();

                if (activity.audioService != null) {
                    // Player states apply only when the service holds this list. Otherwise
                    // currentItem is AudioItem.empty(), and playingPlaylist being false keeps
                    // every row from being treated as current.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String mediaId = item.source;
                        // Sources are normalized and compared ignoring case, so forms of one
                        // source that differ only in letter case count as the same track.
                        boolean sameTrack = (currentItem != null &&
                                item.source != null && currentItem.source != null &&
                                AudioItem.normalizeSource(item.source).equalsIgnoreCase(
                                        AudioItem.normalizeSource(currentItem.source)));
                        if (activity.audioCacheService.hasItem(mediaId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(mediaId);
                            // A downloaded flag with no file on ready storage is cleared. A
                            // DOWNLOADED status without the flag becomes downloaded if the file
                            // exists, and goes back to NONE if not.
                            if (cacheItem.downloaded) {
                                if (!(storageReady && activity.hasCachedFile(cacheItem.cachedPath))) {
                                    // Downloaded track is missing
                                    activity.audioCacheService.setDownloaded(mediaId, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.hasCachedFile(cacheItem.cachedPath)) {
                                    activity.audioCacheService.setDownloaded(mediaId, true);
                                }
                                else {
                                    // Mark download as failed
                                    activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.status;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.source);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingPlaylist || !sameTrack)) {
                                activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while the player plays and
                        // PAUSED while it is paused. A stopped player leaves its status as it is.
                        if (playingPlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Handle only downloads
                    int len = activity.playlist.size();
                    // Without a service, only the download flags are reconciled, using the same
                    // file checks. Items that need no change are skipped and do not count as
                    // updates.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String mediaId = item.source;
                        if (activity.audioCacheService.hasItem(mediaId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(mediaId);
                            if (cacheItem.downloaded) {
                                if (storageReady && activity.hasCachedFile(cacheItem.cachedPath)) continue;
                                // Downloaded track is missing
                                activity.audioCacheService.setDownloaded(mediaId, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) continue;
                                if (storageReady && activity.hasCachedFile(cacheItem.cachedPath)) {
                                    activity.audioCacheService.setDownloaded(mediaId, true);
                                }
                                else {
                                    // Mark download as failed
                                    activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // True when any cache entry changed, which makes onPostExecute redraw the list.
            return updated;
        }
    }
}
