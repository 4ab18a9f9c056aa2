/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and applies
 * an age check, EXPAND fills the current playlist from four string-array resources and can then
 * save it, and SAVE writes the current playlist to a file. Each step records its progress through
 * setStatus, which writes both a volatile field and SharedPreferences, so the static is… helpers
 * can read it from other components. Results go out as local broadcasts that carry the filename,
 * playlist id or status. The static current playlist links the actions, so EXPAND and SAVE depend
 * on an earlier successful LOAD or EXPAND. CANCEL is handled on the main thread in onStartCommand
 * and marks the loader or expander that is running.
 */
package com.evretec.notification.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366374_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance. LOAD sets it, EXPAND reads it and replaces
	 * it with the expanded playlist, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand, and only ever to true, so once set it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile so a CANCEL on the main thread reaches whichever Storage the worker assigned last,
	 * whether from a load or a save.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or throws. Only a fresh
	 * load sets FRESH and reports the playlist to AudioService before the caller makes it current.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist playlist = null;
		// Assigned to the field before load() so a CANCEL that arrives during the load can mark
		// this loader cancelled.
		loader = new Playlist.Storage();

		if (loader != null) {
			try {
				// Taken before the load starts, so the age does not include the load time.
				long timestamp = System.currentTimeMillis();

				loader.load(Audio366374_PlaylistManager.this, filename);

				// A cancelled or FAILED load sets no status here and leaves it at LOADING, and the
				// caller then chooses what to report.
				if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
					long loadTimeElapsed = timestamp - loader.timestamp;
					
					// A maxAge of 0 or less turns the check off. With the 24-hour default, a file
					// stamped 25 hours ago gives 90,000,000 > 86,400,000, so the result is STALE.
					// A negative elapsed time means the stamp is in the future, and that also
					// counts as stale.
					if (maxAgeMilliseconds > 0 && (loadTimeElapsed < 0 || loadTimeElapsed > maxAgeMilliseconds)) {

						//can't use it!
						setStatus(PlaylistStatus.STALE);

						return playlist;
					}

					playlist = new Playlist(loader, Audio366374_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}


			} catch (FileNotFoundException e1) {
				// FileNotFoundException extends IOException, so it must be caught first to get its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	/**
	 * Reads the value last written by setStatus. A missing key gives UNKNOWN, and valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.evretec.notification.sounds.Audio366374.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				String resultName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(resultName);
			}
		}
		return result;
	}

	private void writeStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs =  getSharedPreferences("com.evretec.notification.sounds.Audio366374.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit() writes to disk before returning, so readStatus from another component
				// sees the new value at once. The write blocks the calling thread.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step. Broadcasts read the field, so set the status
	 * before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_KEY_STATUS, newStatus);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends the status as it stands at the time of the call, and adds the filename and playlist id
	 * extras only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(KEY_FILENAME, filename);
		}
		// used for expand errors
		if (playlistId != null) {
			intent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	//local broadcaster for status updates
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the broadcaster is ready for every action.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {


		// While SAVING the loader holds a save in progress and is left alone. Only IDLE or RUNNING
		// states are changed, so finished or failed states stay as they are.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.state == Playlist.Storage.State.IDLE || loader.state == Playlist.Storage.State.RUNNING) {
				loader.state = Playlist.Storage.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.Expander.State.IDLE
				||  expander.state == Playlist.Expander.State.RUNNING) {
			    expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time, in the order they
	 * arrive.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			String action = intent.getAction();

			// LOAD action
			if (ACTION_LOAD.equals(action)) {

				// Set before the filename is checked, so isLoadingOrExpanding returns true during
				// the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio366374_PlaylistManager.KEY_FILENAME);
				// Without the extra, the 24-hour limit applies. createLoadIntent passes 0, which
				// turns the limit off.
				final long maxAgeMilliseconds = intent.getLongExtra(Audio366374_PlaylistManager.KEY_MAX_AGE_MILLISECS, Audio366374_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					//broadcast end status for whoever is listening
					if (cancelled ||
						(loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without throwing.
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(Audio366374_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(Audio366374_PlaylistManager.KEY_STATUS, status.name());
						playlistNotLoaded.putExtra(Audio366374_PlaylistManager.KEY_FILENAME, filename);

						broadcaster.sendBroadcast(playlistNotLoaded);

					} else  {
						setCurrentPlaylist(playlist);

						//broadcast event
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(Audio366374_PlaylistManager.BCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistLoaded.putExtra(Audio366374_PlaylistManager.KEY_FILENAME, filename);
						playlistLoaded.putExtra(Audio366374_PlaylistManager.KEY_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(playlistLoaded);
					}
				}
			}
			// EXPAND actions
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Comes from the static field, so an EXPAND needs an earlier successful LOAD or
				// EXPAND in this process.
				Playlist playlist = getCurrentPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;

					// Each of the four ids must name a string-array resource. getStringArray
					// throws Resources.NotFoundException otherwise, and the default 0 names none.
					final int filesResId = intent.getIntExtra(Audio366374_PlaylistManager.KEY_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio366374_PlaylistManager.KEY_TITLES_RES_ID, 0);

					final int descriptionsResId = intent.getIntExtra(Audio366374_PlaylistManager.KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio366374_PlaylistManager.KEY_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(Audio366374_PlaylistManager.KEY_FILENAME);

					// Saves only when the extra is true and the filename is not "". A missing
					// filename gives null, which passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename)
							&& intent.getBooleanExtra( Audio366374_PlaylistManager.KEY_SAVE_AFTER_EXPANDING, DEFAULT_AUTO_SAVE_AFTER_EXPANDING));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {

						final Resources resources = getResources();
						if (resources != null) {

							Playlist.Expander newExpander = new Playlist.Expander(playlist.id, playlist.name);
							// Stored in the field before expand() runs so a CANCEL can call
							// cancel() on it while it works.
							expander = newExpander;

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expanded playlist keeps the metadata of the loaded one.
							newExpander.category = playlist.category;
							newExpander.artist = playlist.artist;
							newExpander.album = playlist.album;
							newExpander.genre = playlist.genre;

							expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();

						}

					}
					//check to see if app is cancelled, then broadcast end status for whoever is listening
					if ( (expander != null && expander.isCancelled()) ) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist from before expansion, and only
						// afterwards does the expanded one become current.
						AudioService.onPlaylistExpanded(playlist);

						setCurrentPlaylist(expandedPlaylist);

						//broadcast event
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(Audio366374_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistExpanded.putExtra(Audio366374_PlaylistManager.KEY_PLAYLIST_ID, expandedPlaylist.id);

						broadcaster.sendBroadcast(playlistExpanded);

						if (saveAfterExpand) {
							// Runs on the same worker thread before the next queued intent. The
							// status moves through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}

					}
					// A cancel that came before expanding was reported above.
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			}
			// SAVE action
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audio366374_PlaylistManager.KEY_FILENAME);
				// A null current playlist or a missing filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}

		}

	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect on the running work
	 * at once instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Storage.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}


				// stopSelf() without an id stops the service whatever start ids are still pending.
				stopSelf();
			}
		}

		// CANCEL intents are queued as well, and onHandleIntent ignores them because no branch
		// matches.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {


			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the field, so later cancel checks and onDestroy see this save Storage and
			// not the earlier loader.
			loader = new Playlist.Storage(playlist);

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}

		}

	}

	//
	// Action names for various Audio366374 service actions
	//
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


	/**
	 * Listeners register for these actions with LocalBroadcastManager. Each broadcast also adds
	 * CATEGORY_DEFAULT.
	 */
	public static final String BCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	//
	// Prefix for action and broadcast names
	//
	public static String getActionPrefix() {
		// The same string as the SharedPreferences file name, with a trailing dot.
		return "com.evretec.notification.sounds.Audio366374.PlaylistManager.";
	}



	//key of the status in the shared preferences
	public static final String PREF_KEY_STATUS = "STATUS";

	//
	// Keys used for intent storage
	//
	public static final String KEY_FILENAME = "com.evretec.notification.sounds.PlaylistManager.extra.FILENAME";
	public static final String KEY_PLAYLIST_ID = "com.evretec.notification.sounds.PlaylistManager.extra.PLAYLIST_ID";
	public static final String KEY_FILES_RES_ID = "com.evretec.notification.sounds.PlaylistManager.extra.FILES_RES_ID";

	public static final String KEY_TITLES_RES_ID = "com.evretec.notification.sounds.PlaylistManager.extra.TITLES_RES_ID";

	public static final String KEY_DESCRIPTIONS_RES_ID = "com.evretec.notification.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String KEY_TRACK_TYPES_RES_ID = "com.evretec.notification.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String KEY_SAVE_AFTER_EXPANDING = "com.evretec.notification.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//status sent with error and not-loaded broadcasts
	public static final String KEY_STATUS = "com.evretec.notification.sounds.PlaylistManager.extra.STATUS";

	//max age of a loaded playlist before it counts as stale
	static final String KEY_MAX_AGE_MILLISECS = "com.evretec.notification.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 86,400,000 fits in an int, so the product does not overflow before it is widened to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000); //24 hours

	/**
	 * With false, EXPAND saves only when the caller sets the extra to true.
	 */
	private static final boolean DEFAULT_AUTO_SAVE_AFTER_EXPANDING = false;


	public Audio366374_PlaylistManager() {
		// This name is given to the worker thread.
		super("Audio366374_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the stale check, so a file of any age loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio366374_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, filename);
		intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		// Set only from onHandleIntent, on the worker thread.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper cw) {

		// Uses the stored status, so any component with a ContextWrapper can check it without
		// talking to the service.
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {

		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


}
