/*
 * Loads, expands and saves playlists in the background, one request at a time on the IntentService
 * worker thread. onHandleIntent chooses the work by action. LOAD reads a file through a
 * PlaylistFile and publishes the result in the static currentPlaylist. EXPAND builds a larger
 * playlist from four string-array resources with a PlaylistBuilder, replaces currentPlaylist and
 * can then save it, and SAVE writes currentPlaylist to a file. Each step records progress with
 * updateStatus, which keeps it both in a field and in SharedPreferences so the static queries can
 * read it, and results go out as local broadcasts. CANCEL is caught in onStartCommand on the main
 * thread and flags the file store and builder through shared volatile fields.
 */
package com.mivorio.dev230101.app214419;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio20782_PlaylistManager extends IntentService {
	
	/**
	 * The system creates the service through this no-argument constructor, and IntentService uses
	 * the name it is given for its worker thread.
	 */
	public Audio20782_PlaylistManager(){
		super("Audio20782_PlaylistManager");
	}

    /**
     * The status is kept in {@link SharedPreferences} so that it can be read
     * even if the app restarts.
     */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The playlist last loaded or expanded.  It is held in memory only.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The field is static, so the playlist survives from one instance of the service to the next
	 * within a process but is lost when the process dies.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * This is a field rather than a local because onStartCommand and onDestroy run on the main
	 * thread and set its state to CANCELLED while the worker thread is reading or writing with it.
	 */
	private volatile Playlist.PlaylistFile fileStore;
	/**
	 * The builder for the current expand is kept here so cancellation from the main thread can
	 * reach it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL request. LOAD checks it after reading, and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, so every broadcast depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * True from onCreate to onDestroy. A status in preferences outlives a process that died, so it
	 * only counts while an instance is alive.
	 */
	private static volatile boolean running;

	/**
	 * Load playlist from file.
	 * <p>
	 * Returns null if the file is stale, missing, could not be read or
	 * loading was cancelled.
	 * @param filename
	 * @param maxAgeMillis maximum age of the file; 0 or less disables the check
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){

		// Any failure returns null. A missing file or an IO error also sets a status, but a
		// cancelled or FAILED read returns null with the status left at LOADING.
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			try {
                // The time is taken before the read, so a slow read does not count toward the
                // file's age.
                long nowMillis = System.currentTimeMillis();
				fileStore.read(this, filename);
                if (!fileStore.isCancelled()
                        && fileStore.state != Playlist.PlaylistFile.FileState.FAILED) {
                    // For example, with maxAgeMillis 86400000 (24 hours), a file saved 30 hours
                    // ago has an age of 108000000 ms and is reported STALE. A negative age means
                    // savedAtMillis lies in the future, and that is treated as stale too.
                    long playlistAgeMillis = nowMillis - fileStore.savedAtMillis;

                    // check age of playlist file and bail out if too old
                    if (maxAgeMillis > 0) {
                        if (playlistAgeMillis < 0 ||
                                playlistAgeMillis > maxAgeMillis) {
                            updateStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // create our playlist and initialize
                    playlist = new Playlist(fileStore, this);
                    updateStatus(PlaylistStatus.FRESH);

                    // hand the loaded playlist to AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }

			} catch (FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;

	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * The argument is ignored. The flag is static, so the answer covers the whole process rather
	 * than one instance.
	 */
	static boolean isRunning(ContextWrapper contextWrapper){
		return running;
	}
	static boolean isBusy(ContextWrapper contextWrapper){
		// A stored LOADING or SAVING can be left behind by a process that died mid-task, so it
		// only counts while an instance is running. EXPANDING counts as both loading and saving.
		return running && (isLoading(contextWrapper) || isSaving(contextWrapper));
	}
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Actions and broadcasts share this prefix, and receivers match on the full strings, so
	 * changing it breaks every sender and listener.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev230101.app214419.Audio20782.PlaylistManager.";
	public static String getActionPrefix(){return ACTION_PREFIX;}

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev230101.app214419.Audio20782.PlaylistManager";
	/**
	 * Extras use a different prefix from actions. Senders and receivers must build keys from these
	 * same constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev230101.app214419.PlaylistManager.";

	/************* PUBLIC ACTIONS AND EVENT NOTIFICATIONS ********************************/

	///////////////////
	///  ACTIONS    ///
	///////////////////

	// ACTION: LOAD
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * When this extra is absent, onHandleIntent falls back to 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Sets the maximum age to 0, so a load started through this helper is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio20782_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// disable stale check
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	// ACTION: EXPAND
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * These four extras carry string-array resource IDs. A missing extra is read as 0, which is
	 * not a valid resource ID.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * This flag is ignored when the filename is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// ACTION: SAVE
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// ACTION: CANCEL
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// EVENT: PLAYLIST LOADED
	static final String INTENT_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * The broadcast carries the status that explains the failure, such as STALE or NOT_FOUND.
	 */
	static final String INTENT_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// EVENT: PLAYLIST EXPANDED
	static final String INTENT_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// EVENT: PLAYLIST SAVED
	static final String INTENT_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// EVENT: PLAYLIST ERROR
	static final String INTENT_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Save the (usually expanded) playlist maintained in memory.
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String filename){

		// Success sets SAVED, broadcasts and returns. A null playlist, a null or empty filename,
		// or an IOException all fall through to ERROR_SAVING and an error broadcast.
		if (playlist != null) {

            if (filename != null
                    && !"".equals(filename)) {

                // The status is also set here because the expand path calls this method without
                // going through ACTION_SAVE. onDestroy reads SAVING to decide whether to cancel
                // file work.
                updateStatus(PlaylistStatus.SAVING);
                fileStore = new Playlist.PlaylistFile(playlist);
                if (fileStore != null) {
                    try {
                        fileStore.write(this, filename);
                        updateStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        return;
                    } catch (IOException e) {
                        // sets status and broadcast below
                        e.printStackTrace();
                    }
                }
            }
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * The field serves this instance's broadcasts and onDestroy. The stored copy serves the static
	 * queries from other components.
	 */
	private void updateStatus(PlaylistStatus status){
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename){

		Intent intent = new Intent();
		intent.setAction(INTENT_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * commit writes synchronously, so the status is persisted before the next step or broadcast
	 * runs.
	 */
	private void writeStatus(String key, PlaylistStatus status){

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status goes in the extra so receivers can tell which failure happened. A null
	 * filename or ID is simply left out.
	 */
	private void broadcastError(String filename, String playlistId){

		Intent intent = new Intent();
		intent.setAction(INTENT_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {intent.putExtra(EXTRA_FILENAME, filename);}
		if (playlistId != null) {intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Lets other code replace the in-memory playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

	@Override public void onCreate(){

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set after broadcastManager is ready. It is cleared only in onDestroy.
		running = true;

	}

	@Override public void onDestroy(){

		//  cancel current file and build work
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) {
				if (fileStore.state == Playlist.PlaylistFile.FileState.READING
						|| fileStore.state == Playlist.PlaylistFile.FileState.WRITING) {
					fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		// A builder is cancelled only when its source is WEB or ARCHIVE.
		if (expander != null) {
			if (expander.buildSource == Playlist.PlaylistBuilder.BuilderSource.WEB
					|| expander.buildSource == Playlist.PlaylistBuilder.BuilderSource.ARCHIVE) {
				expander.cancel();
			}
		}

		// Cleared before super.onDestroy, so isBusy stops trusting the stored status from this
		// point.
		running = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 24 hours, while createLoadIntent passes 0 to turn the
				// check off.
				long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLIS,
                        // 24 hours
                        86400000L);
                if (filename != null
                        && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || (fileStore != null
                            && fileStore.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(INTENT_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when a load succeeds.
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(INTENT_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here comes from loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the read failed or was cancelled without
                        // setting one.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

			} else if (ACTION_EXPAND.equals(action)){

			    updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on currentPlaylist, so a successful LOAD or setCurrentPlaylist must
				// happen first in the same process.
				Playlist playlist = currentPlaylist;
				Playlist exPlaylist = null;
				String playlistId = null;
				if (playlist != null) {

					playlistId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename can still leave save
					// true, and then savePlaylist reports ERROR_SAVING.
					boolean save = "".equals(filename) ?
							false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// if expand was cancelled, don't continue
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

					} else if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // initialize the expander
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.name);
                            if (expander != null) {

                                // The four arrays are passed to addTracks in the order files,
                                // titles, descriptions, trackTypes.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // start expansion
                                expander.version = playlist.version;
                                expander.format = playlist.format;
                                expander.baseUrl = playlist.baseUrl;
                                expander.options = playlist.options;
                                exPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }
                        }

					}

                    // Cancelling the builder takes priority over any playlist it produced.
                    if (null != expander
                                && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (exPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
                        // hand the original playlist to AudioService
                        AudioService.onPlaylistExpanded(playlist);

						Intent intent2 = new Intent();
						intent2.setAction(INTENT_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the expanded playlist.
						currentPlaylist = exPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, exPlaylist.id);
						broadcastManager.sendBroadcast(intent2);
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(exPlaylist, filename);
						}
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

				} else {
					// Reached when there is no current playlist to expand.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)){

				// When currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist,
						filename);

			}
        }
    }

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
	 * worker thread is still busy. The CANCEL intent is still handed to super and queued, and
	 * onHandleIntent has no branch for it. stopSelf leads to onDestroy once the service stops.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId){

		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();

			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
