package com.evretec.notification.sounds;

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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evretec.notification.sounds.CacheItem.CacheState;
import com.evretec.notification.sounds.Playlist.RepeatMode;
import com.evretec.notification.sounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard activity that shows the playlist and controls playback.
 */
public class Audio366374 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Checks whether the parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Receiver for broadcasts from the audio service.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receiver for broadcasts from SetRingtoneService.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receiver for broadcasts from PlaylistManager.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The view that hosts the playlist.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Layout manager for the RecyclerView.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The action bar menu item for refreshing the playlist.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Used on start up to start refresh animation once refresh item is
	 * available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Used to determine if the refresh menu item should be visible.
	 */
	private boolean needRefreshAction;

	/**
	 * A view that shows track info metadata.
	 */
	private View trackInfoView;

	/**
	 * Flag that we're showing track info.
	 */
	boolean showingTrackInfo;

	/**
	 * The track title, saved while track info dialog is shown.
	 */
	String trackTitle;

	/**
	 * The track album, saved while track info dialog is shown.
	 */
	String trackAlbum;

	/**
	 * The track artist, saved while track info dialog is shown.
	 */
	String trackArtist;

	/**
	 * The track year, saved while track info dialog is shown.
	 */
	String trackYear;

	/**
	 * The track SHOUTcast info, saved while track info dialog is shown.
	 */
	String trackShoutcast;

	/**
	 * The track description, saved while track info dialog is shown.
	 */
	String trackDescription;

	/**
	 * The track info dialog's scroll position.
	 */
	int trackInfoScrollY;

	/**
	 * Track info that we're in the process of getting from an async task.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Async task that gets track info.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The last source whose track info could not be used.
	 */
	volatile String lastBadHtml;

	/**
	 * True if the playlist can be expanded by the PlaylistManager.
	 */
	private boolean playlistExpandable;

	/**
	 * Flag to start playing first track when service is bound.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Flag that we're retaining our instance.
	 */
	private boolean retainingInstance;

	/**
	 * Request type for pending permission request.
	 */
	private int pendingRequestType = -1;

	/**
	 * Item index used in pending permission request.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Index of this activity in the activity class list.
	 */
	int classIndex = -1;

	/**
	 * Current playlist.
	 */
	private Playlist playlist;

	/**
	 * Pending cache loader; cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingLoader;

	/**
	 * The seekbar that shows which part of the track is playing.
	 */
	private SeekBar seekBar;

	/**
	 * Text that displays current track time.
	 */
	private TextView currentTimeView;

	/**
	 * Text that displays current track title.
	 */
	private TextView trackTitleView;

	/**
	 * Toolbar background color.
	 */
	private int toolbarColor;

	/**
	 * Toolbar menu visibility mask.
	 */
	private int menuVisibilityMask = 0xdfffffff;

	/**
	 * Toolbar menu enabled mask.
	 */
	private int menuEnabledMask = 0xdfffffff;

	/**
	 * Our audio service.
	 */
	private AudioService audioService;

	/**
	 * Our audio cache service.
	 */
	private AudioCacheService cacheService;

	/**
	 * Cache synchronization task.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * True if service is currently bound.
	 */
	private boolean serviceBound = false;

	/**
	 * True if we started binding the audio service without waiting for the
	 * binding to complete.
	 */
	private boolean serviceStarting = false;

	/**
	 * True if the cache service is bound.
	 */
	private boolean cacheBound;

	/**
	 * The player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A toast that we show to the user.
	 */
	private Toast toast = null;

	/**
	 * Text that describes the state of the audio system.
	 */
	private String statusText;

	/**
	 * Whether the set-as-ringtone option is offered.
	 */
	private boolean ringtoneEnabled = true;

	/**
	 * Whether the set-as-notification-sound option is offered.
	 */
	private boolean notificationSoundEnabled = true;

	/**
	 * Whether the set-as-alarm-sound option is offered.
	 */
	private boolean alarmSoundEnabled = true;

	/**
	 * Flag that tells us whether sharing is enabled.
	 */
	private boolean shareEnabled = false;

	/**
	 * Flag that tells us whether sharing should be visible.
	 */
	private boolean showShareAction = false;

	/**
	 * Current visibility of the blinking time text.
	 */
	private boolean blinkVisible = false;

	/**
	 * Handler for posting to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation at creation time.
	 */
	private int initialRotation = -1;

	/**
	 * Track to play once the service is ready, or -1.
	 */
	private int autoPlayTrack = -1;

	// //////////////////////////////////////////////////////////////////////////
	//
	// Inner classes
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Receiver for the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast, including ERROR, is dropped unless the bound service holds this
			// activity's playlist. With no bound service, nothing is handled.
			if (!isPlayingCurrentPlaylist()) {
				// Messages are ignored unless we're playing the current
				// playlist.
				return;
			} else if ("com.evretec.notification.sounds.broadcast.STATE_CHANGED"
					.equals(action)) {
				intent.getStringExtra("com.evretec.notification.sounds.extra.STATE");
				intent.getIntExtra("com.evretec.notification.sounds.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evretec.notification.sounds.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int msecs = intent.getIntExtra(
							"com.evretec.notification.sounds.extra.SEEK_POSITION", 0);
					// The extra is in milliseconds, as is the text below; a missing extra resets
					// the bar to 0.
					seekBar.setProgress(msecs);

					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(msecs));
					}
				}
			} else if ("com.evretec.notification.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.evretec.notification.sounds.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.evretec.notification.sounds.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.evretec.notification.sounds.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver for SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evretec.notification.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.evretec.notification.sounds.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receiver for PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Must be computed before playlist is replaced below, because it compares the
				// service's playlist with the old one. It is true when the service has no playlist
				// or already holds this one.
				boolean autoStart = (audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist)));

				// Captured before the swap so the loaded playlist takes the modes in force now
				// rather than whatever it carries itself.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio366374_PlaylistManager
						.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					// A loaded playlist is written back at once. The expanded branch below does
					// not save, because the expand request asks the manager to save after
					// expanding.
					savePlaylist();

					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist, so it is built again from the track resources; the
				// result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean autoStart = (audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio366374_PlaylistManager
						.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Stopped even when getCurrentPlaylist returns null, so the spinner ends with the
				// expand request.
				stopRefreshAnimation();
			} else if ("com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.evretec.notification.sounds.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name PlaylistStatus does not
					// define. Only ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receiver for AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Task that connects the cached state of each track with the actual file
	 * system.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio366374 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			// Returned to onPostExecute; true means at least one cache entry changed and the list
			// must be redrawn.
			boolean changed = false;
			if (this.activity.playlist == null || this.activity.cacheService == null) {
				// No playlist.
				return false;
			}

			// Make sure files still exist.
			boolean storageIsAvailable;
			// Read-only media counts as available here because only the existence of files is
			// checked. isExternalStorageMounted, used before setting a ringtone, requires a full
			// mount.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				storageIsAvailable = true;
			} else {
				storageIsAvailable = false;
			}

			boolean isAutoDownloadOn = DownloadPreferences.isAutoDownloadOn();

			// With a bound service, this pass also corrects PLAYING, STREAMING and PAUSED states.
			// Without one, it only reconciles downloaded files.
			if (this.activity.audioService != null) {
				boolean isPlaying = this.activity.playlist
						.isSamePlaylist(this.activity.audioService
						.getPlaylist());

				AudioItem playingOrPausedItem;
				if (isPlaying) {
					// Playing or paused.
					playingOrPausedItem = this.activity.audioService
							.getCurrentItem();
				} else {
					// When the service holds another playlist, no item of this one counts as
					// current.
					playingOrPausedItem = AudioItem.empty();
				}

				int size = this.activity.playlist.size();
				// isCancelled is checked on each item so the cancel(true) from onStop ends the
				// loop early.
				for (int x = 0; x < size && !isCancelled(); x++) {
					AudioItem item = this.activity.playlist.getItem(x);
					if (item == null) {
						continue;
					}

					String filename = item.uri;

					boolean isTrackPlaying;
					// URIs are compared after normalizeUri and ignoring case, so two spellings of
					// the same source count as one track. A null uri on either side never matches.
					if (playingOrPausedItem != null && item.uri != null && playingOrPausedItem.uri != null) {
						isTrackPlaying = AudioItem
								.normalizeUri(item.uri)
								.equalsIgnoreCase(
										AudioItem
												.normalizeUri(playingOrPausedItem.uri));
					} else {
						isTrackPlaying = false;
					}

					// Switch to appropriate state if the file is cached.
					if (this.activity.cacheService.isStored(filename)) {
						CacheItem cacheItem = this.activity.cacheService
								.getItem(filename);

						// The downloaded flag and the DOWNLOADED state are kept in step. A flagged
						// file that vanished loses the flag; a DOWNLOADED entry whose file exists
						// gets the flag, otherwise it drops to NONE.
						if (cacheItem.downloaded) {
							if (storageIsAvailable
									&& this.activity.isCacheFileAvailable(cacheItem.filename)) {
								// No changes.
							} else {
								// File was deleted outside of this app.
								this.activity.cacheService.setItemFlag(
										filename, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheState.DOWNLOADED) {
							if (storageIsAvailable
									&& this.activity.isCacheFileAvailable(cacheItem.filename)) {
								this.activity.cacheService
										.setItemFlag(filename, true);
							} else {
								// File was deleted outside of this app.
								this.activity.cacheService
										.setItemState(
										filename,
										CacheState.NONE);
							}
							changed = true;
						}

						CacheState cacheState = cacheItem.state;

						// Queued entries are downloaded only with auto-download on, and never for
						// live streams.
						if (isAutoDownloadOn
								&& cacheState == CacheState.QUEUED) {
							if (item.isCacheable()) {
								if (!item.trackType.isLive()) {
									this.activity.cacheService.download(item.uri);
								}
							}
						} else if (cacheState == CacheState.PLAYING
								|| cacheState == CacheState.STREAMING) {
							// A PLAYING or STREAMING mark on a track the service is not on is
							// stale, so it becomes STOPPED.
							if (!isPlaying || !isTrackPlaying) {
								// Not actually playing.
								this.activity.cacheService
										.setItemState(filename,
										CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The service's own state wins for its current track, whether or not the track
					// had a cache entry.
					if (isPlaying && isTrackPlaying) {
						if (this.activity.audioService.isPlaying()) {
							if (this.activity.audioService.isStreaming()) {
								this.activity.cacheService.setItemState(filename,
										CacheState.STREAMING);
							} else {
								this.activity.cacheService.setItemState(filename,
										CacheState.PLAYING);
							}
						} else if (this.activity.audioService.isPaused()) {
							this.activity.cacheService.setItemState(filename,
									CacheState.PAUSED);
						} else {
							// Neither playing nor paused.
							continue;
						}
						// Reached only after one of the states above was set.
						changed = true;
					}
				}
			} else /* this.audioService == null */{
				int size = this.activity.playlist.size();
				for (int x = 0; x < size && !isCancelled(); x++) {
					AudioItem item = this.activity.playlist.getItem(x);
					if (item == null) {
						continue;
					}

					String filename = item.uri;
					if (this.activity.cacheService.isStored(filename)) {
						// Switch to appropriate state if the file is cached.
						CacheItem cacheItem = this.activity.cacheService
								.getItem(filename);

						if (cacheItem.downloaded) {
							if (storageIsAvailable
									&& this.activity.isCacheFileAvailable(cacheItem.filename)) {
								// Nothing changed for this item; move to the next.
								continue;
							} else {
								// File was deleted outside of this app.
								this.activity.cacheService.setItemFlag(filename, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheState.DOWNLOADED) {
							if (storageIsAvailable
									&& this.activity.isCacheFileAvailable(cacheItem.filename)) {
								this.activity.cacheService.setItemFlag(filename, true);
							} else {
								// File was deleted outside of this app.
								this.activity.cacheService.setItemState(filename,
										CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so this unboxing never sees null.
			Boolean boolResult = (Boolean) result;
			// A cancelled task leaves the list untouched even if it finished its scan.
			if (!isCancelled()) {
				if (boolResult) {
					if (this.activity.recyclerView != null) {
						RecyclerView.Adapter adapter = this.activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Methods
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Formats the share text for a track.
	 *
	 * @param item
	 *            the track.
	 * @return the label.
	 */
	private String formatTrackLabel(AudioItem item) {
		// Stays empty when the item is null or has neither title nor uri; the result is still
		// wrapped in listening_to.
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)". With none of the three, it stays "Song".
				String metadata = title;
				if (hasAlbum || hasArtist || hasYear) {
					metadata = title + " (";
					if (hasAlbum) {
						metadata += album;
						if (hasArtist) {
							metadata += ", " + artist;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasArtist) {
						metadata += artist;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}

					metadata += ")";
				}

				// For URL items the uri is appended after a space, so the shared text carries the
				// source.
				if (item.isUrl()) {
					if (metadata.length() > 0) {
						metadata += " ";
					}
					metadata += item.uri;
				}

				label = metadata;
			} else {
				// Without a title, the uri alone is used; an empty uri leaves the label empty.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					label = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Requests permission to write to external storage.
	 *
	 * @param requestType
	 *            a value that indicates the type of set-ringtone request to
	 *            perform.
	 * @param item
	 *            the item index, which is needed by callback.
	 */
	private void requestStorageAndSet(final int requestType, int item) {
		// Stored before any dialog or request so the asynchronous callbacks can finish the job.
		// Every path that ends the request resets both to -1.
		this.pendingRequestType = requestType;
		this.pendingItemIndex = item;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// No permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog explaining the request.

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request type doubles as the permission request code,
									// which onRequestPermissionsResult switches on to pick the
									// ringtone type.
									ActivityCompat.requestPermissions(
											Audio366374.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											Audio366374.this.pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingItemIndex = -1;
									break;
								default:
									pendingRequestType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			// Proceed with the storage access.
			switch (requestType) {
			// Request types 1, 2 and 3 map to the ringtone, notification and alarm types.
			// getRingtoneTypeName throws for any other type, so this mapping must stay in step with
			// it and with onRequestPermissionsResult.
			case 1:
				setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(item, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Cleared here only on the immediate path; the other paths clear them in their
			// callbacks.
			this.pendingRequestType = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Uses the PlaylistManager to load a playlist.
	 *
	 * @param millisecondsFromNow
	 *            the maximum age of the playlist file, in milliseconds.
	 */
	private void loadPlaylist(long millisecondsFromNow) {
		Intent intent = new Intent(
				"com.evretec.notification.sounds.Audio366374.PlaylistManager.action.LOAD",
				null, this, Audio366374_PlaylistManager.class);
		// Same file name as in expandPlaylist, savePlaylist and the auto-play load intent:
		// "Audio366374_playlist.json".
		intent.putExtra(
				"com.evretec.notification.sounds.PlaylistManager.extra.FILENAME",
				"Audio366374" + "_playlist.json");
		// Callers pass 0 when track info is involved and one day (86,400,000 ms) otherwise.
		intent.putExtra(
				"com.evretec.notification.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
				millisecondsFromNow);
		startService(intent);
	}

	/**
	 * Shows the track info in a dialog.
	 *
	 * @param item
	 *            the audio item.
	 * @param metadata
	 *            shoutcast metadata.
	 */
	private void showTrackInfo(final AudioItem item,
			final ShoutcastMetadata metadata) {
		// The fetch state is cleared first, so onSaveInstanceState no longer stores the item as
		// pending.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Drops the progress dialog before the info dialog is shown.
					Audio366374.this.removeDialog(3);

					String info = "";
					if (metadata == null
							|| metadata == ShoutcastMetadata.empty()) {
						Audio366374.this.trackTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");

						// With a song title, the dialog title becomes the item title, a blank
						// line, then the song title. With an empty song title, only the item title
						// is shown.
						Audio366374.this.trackTitle = metadata.getSongTitle()
								.length() > 0 ? item.title + newLine
								+ newLine + metadata.getSongTitle() : item.title;

						// A nonzero metadata status reads as online; zero reads as offline.
						String status = getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);

						String current = getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);

						String peak = getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);

						String max = getString(R.string.metadata_max_listeners,
								metadata.maxListeners);

						String bitrate = getString(R.string.metadata_bitrate,
								metadata.bitrate);

						info = status + newLine + current + newLine + peak
								+ newLine + max + newLine + bitrate;
					}
					Audio366374.this.trackShoutcast = info;

					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for streams.
					Audio366374.this.trackArtist = "";
					Audio366374.this.trackAlbum = "";
					Audio366374.this.trackYear = "";
					Audio366374.this.trackDescription = item.description;
					Audio366374.this.trackInfoScrollY = 0;

					Audio366374.this.showingTrackInfo = true;
					Audio366374.this.showDialog(2);

					Audio366374.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the repeat mode, saves it, and optionally shows a message.
	 *
	 * @param repeatMode
	 *            the new repeat mode.
	 * @param message
	 *            the message to show, or null.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		// Same preferences file and key as loadRepeatMode. The name() string must stay parseable
		// by RepeatMode.valueOf.
		SharedPreferences prefs = getSharedPreferences(
				"com.evretec.notification.sounds.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a read right after sees the new mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// One Toast is reused, so a quick run of mode changes replaces the message instead of
			// queuing several.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Shows a confirmation dialog.
	 *
	 * @param message
	 *            the dialog message.
	 * @param okListener
	 *            the listener for button clicks.
	 * @param cancelListener
	 *            the listener for cancel events
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Indicates whether the cached file exists.
	 *
	 * @param filename
	 *            the cache filename.
	 * @return true if the file exists.
	 */
	private boolean isCacheFileAvailable(String filename) {
		// False without a bound cache service or with an empty name, so callers treat the file as
		// gone in those cases.
		return this.cacheService != null && filename != null
				&& filename.length() > 0
				&& new File(this.cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Indicates whether the specified source looks new.
	 *
	 * @param html
	 *            the source to check.
	 * @return true if it looks new.
	 */
	private boolean isNewHtml(String html) {
		// A null source is never new. A source that last came back as html rather than metadata is
		// not tried again on the network.
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Requests permission to write settings.
	 *
	 * @param requestType
	 *            a value that indicates the type of set-ringtone request to
	 *            perform.
	 * @param item
	 *            the clicked item.
	 */
	private void requestWriteSettingsAndSet(final int requestType, int item) {
		// Kept until onActivityResult, which resumes with the storage step if the setting was
		// granted.
		this.pendingRequestType = requestType;
		this.pendingItemIndex = item;

		// Show dialog explaining the request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package URI opens the write-settings screen for this app only.
							intent.setData(Uri
									.parse("package:com.evretec.notification.sounds"));
							// Request code 50 is matched in onActivityResult.
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Hands the playlist to the audio service, keeping the service's current
	 * track selected when the playlist has changed.
	 *
	 * @param newPlaylist
	 *            the playlist.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist activePlaylist = this.audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.initComparison();
				Playlist current = this.playlist;
				boolean unchanged;
				// Compares this activity's previous playlist with the service's, field by field;
				// the same instance counts as unchanged. For example, two playlists differing only
				// in timestamp count as changed.
				if (current != activePlaylist) {
					unchanged = current != null
							&& EqualityUtils.areEqual(activePlaylist.name, current.name)
							&& EqualityUtils.areEqual(activePlaylist.id, current.id)
							&& EqualityUtils.areEqual(activePlaylist.type, current.type)
							&& EqualityUtils.areEqual(activePlaylist.folder, current.folder)
							&& EqualityUtils.areEqual(activePlaylist.shuffleMode, current.shuffleMode)
							&& EqualityUtils.areEqual(activePlaylist.timestamp, current.timestamp)
							&& EqualityUtils.areEqual(activePlaylist.repeatMode, current.repeatMode)
							&& EqualityUtils.areEqual(activePlaylist.version, current.version)
							&& EqualityUtils.areEqual(activePlaylist.items, current.items)
							&& EqualityUtils.areEqual(activePlaylist.owner, current.owner);
				} else {
					unchanged = true;
				}

				// When unchanged, the new playlist keeps its own current index.
				if (!unchanged) {
					// A service holding some other playlist is left alone; this return also skips
					// the hand-off at the end.
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The active index is trusted only while it still points at the item the
					// service is on.
					int index = activePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(activePlaylist.getItem(index),
									this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							// Look for the same item first, then for the same
							// uri.
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int x = 0; x < size; x++) {
									if (currentItem.equals(newPlaylist.items.get(x))) {
										index = x;
										break;
									}
								}
							}
							// Falls back to a case-insensitive uri match when no item in the new
							// playlist is equals() to the service's current item.
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int x = 0; x < size; x++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(x).uri)) {
											index = x;
											break;
										}
									}
								}
							}
						}
					}

					// An index still at -1 (track not found) leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service had a playlist, whether or not it changed.
				newPlaylist.activeIndex = this.audioService.getCurrentTrackIndex();
			}
			// Also reached when the service had no playlist, so a first playlist is always handed
			// over.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 1;
		}
	}

	/**
	 * Sets the status text of the player.
	 *
	 * @param text
	 *            the status text.
	 */
	private void setStatusText(String text) {
		this.statusText = text;

		// Looked up on demand; playTrackAt and onStop null it so the next call finds the current
		// view.
		if (this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Starts the service to play the specified track.
	 *
	 * @param position
	 *            the track index.
	 */
	private void playTrackAt(int position) {
		// The index is set even when no service is bound, so a later play starts from this track.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter
				.getItem(position) : null;

		if (selectedItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setResumePending(false);

			Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			intent.putExtra("com.evretec.notification.sounds.extra.TRACK_INDEX",
					position);

			startService(intent);

			// Force title to be reset on change.
			this.trackTitleView = null;

			// Binds only when not yet bound; serviceStarting keeps onStart from binding a second
			// time.
			if (!this.serviceBound) {
				this.serviceStarting = true;
				bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the selected item as the ringtone.
	 *
	 * @param selectedItem
	 *            the item selected from the context menu.
	 * @param ringtoneType
	 *            the ringtone type.
	 */
	private void setAsRingtone(int selectedItem, int ringtoneType) {
		// Read-only or missing storage ends in the no-storage toast, naming the requested sound
		// type.
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(selectedItem) ? this.playlist
						.getItem(selectedItem)
						: null;

				if (audioItem != null) {
					// Live streams are refused before any service is started.
					if (audioItem.trackType.isLive()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						String errorMessage = getString(R.string.unable_to_set_live_stream,
								typeName);
						Toast toast = Toast.makeText(this, errorMessage,
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on devices without a phone.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast toast = Toast.makeText(this, errorMessage,
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.evretec.notification.sounds.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra(
							"com.evretec.notification.sounds.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					intent.putExtra(
							"com.evretec.notification.sounds.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				} else {
					String errorMessage = getString(R.string.error_could_not_get_selected_item);
					Toast toast = Toast.makeText(this, errorMessage,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				String errorMessage = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, errorMessage,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			String errorMessage = getString(R.string.unable_to_set_no_external_storage,
					typeName);
			Toast toast = Toast.makeText(this, errorMessage,
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Gets the ringtone type name.
	 *
	 * @param type
	 *            the ringtone type.
	 * @return a name string.
	 */
	private String getRingtoneTypeName(int type) {
		// Only the ringtone, notification and alarm types are accepted. Any other value throws
		// IllegalArgumentException, including from setAsRingtone's error paths.
		int index;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			index = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			index = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			index = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(index);
	}

	/**
	 * Builds the analytics event name.
	 *
	 * @return the name.
	 */
	private static String getAnalyticsEventName() {
		// Always "soundboard_event".
		String name = "Soundboard".toLowerCase();
		name += "_event";
		return name;
	}

	/**
	 * Starts the PlaylistManager to expand its playlist asynchronously.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.evretec.notification.sounds.Audio366374.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio366374_PlaylistManager.class);

		// The manager is given a skeleton playlist with id, modes and owner before the service
		// starts. Its id matches the one onCreate builds from resources.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio366374" + "/playlist_0";
		builder.playlistType = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		Audio366374_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.evretec.notification.sounds.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio366374_track_files);
		intent.putExtra("com.evretec.notification.sounds.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio366374_track_titles);
		intent.putExtra("com.evretec.notification.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio366374_track_descriptions);
		intent.putExtra("com.evretec.notification.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio366374_track_types);
		intent.putExtra("com.evretec.notification.sounds.PlaylistManager.extra.FILENAME",
				"Audio366374" + "_playlist.json");
		// Saving is left to the manager, which is why the PLAYLIST_EXPANDED handler does not call
		// savePlaylist.
		intent.putExtra(
				"com.evretec.notification.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		// The spinner starts now or, if the menu is not built yet, once onCreateOptionsMenu finds
		// the refresh item.
		startRefreshAnimation();
	}

	/**
	 * Updates playlist view using the current playlist and starts any pending
	 * playback.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		// The adapter is created once; afterwards it only receives the new playlist.
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
					this, this, this.playlist);
			this.recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView
					.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}

		// Restored after the adapter has the playlist, so the saved position refers to the new
		// rows.
		restoreScrollPosition();

		if (this.playlist != null && this.audioService != null) {
			// An explicit track from the launching intent wins over plain auto-play.
			if (this.autoPlayTrack >= 0) {
				boolean playlistMatches = this.playlist
						.isSamePlaylist(this.audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on another playlist. A
				// playing service, or one paused on this playlist, is not interrupted.
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !playlistMatches)) {
					playTrackAt(this.autoPlayTrack);
				}
				// Cleared even when nothing was started, so the request is used at most once.
				this.autoPlayTrack = -1;
			} else if (this.pendingAutoPlay) {
				boolean playlistMatches = this.playlist
						.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !playlistMatches)) {
					playTrackAt(0);
				}
			} else {
				// Nothing pending, so pendingAutoPlay is left as it is.
				return;
			}

			this.pendingAutoPlay = false;
		}
	}

	/**
	 * Gets the current repeat mode.
	 *
	 * @return the repeat mode flag.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		// loadRepeatMode returns null only when there are no preferences. A stored value, or the
		// default OFF, wins over the playlist and the service.
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Gets the current shuffle mode.
	 *
	 * @return the shuffle mode flag.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Loads the repeat mode from the preferences.
	 *
	 * @return the repeat mode, or null if there are no preferences.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.evretec.notification.sounds.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to OFF when never saved. valueOf throws IllegalArgumentException if the
			// stored name is not a RepeatMode constant.
			repeatMode = RepeatMode.valueOf(prefs
					.getString("REPEAT_MODE",
							RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Restores the scroll position from our preferences.
	 */
	private void restoreScrollPosition() {
		// getPreferences is this activity's own file, separate from the named file that holds
		// REPEAT_MODE.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first completely visible list position to our preferences.
	 */
	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, e.g. one tall row or an empty list; 0 is stored
			// instead.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Determines whether the current playlist is loaded in the audio service.
	 *
	 * @return true if the playlist is loaded.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds this playlist, even while paused or stopped.
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Indicates whether we have permission to change system settings.
	 *
	 * @return true if we can.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		// Below Android 6.0 (API 23), write-settings access is granted at install, so it counts as
		// held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Indicates whether the device supports voice calls.
	 *
	 * @return true if this is a phone, or the phone state is not known.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Ringtone options are hidden only when the
		// device reports PHONE_TYPE_NONE.
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Indicates whether external storage is currently mounted.
	 *
	 * @return true if mounted.
	 */
	private static boolean isExternalStorageMounted() {
		// Unlike CacheSyncTask, read-only media fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Kicks off, or flags, a progress spinner.
	 */
	private void startRefreshAnimation() {
		// Without the refresh item, the request is remembered and replayed by onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Kills, or unflags, the spinner.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// Cleared even without a menu item, so a later onCreateOptionsMenu does not start a
		// spinner for a finished refresh.
		this.startProgressWhenReady = false;
	}

	/**
	 * Saves the current playlist using PlaylistManager.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.evretec.notification.sounds.Audio366374.PlaylistManager.action.SAVE",
				null, this, Audio366374_PlaylistManager.class);
		intent.putExtra(
				"com.evretec.notification.sounds.PlaylistManager.extra.FILENAME",
				"Audio366374" + "_playlist.json");
		// The playlist is placed in the manager before the SAVE request is sent.
		Audio366374_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Called when the user clicks on a track.
	 *
	 * @param track
	 *            the zero-based index of the clicked track.
	 */
	@Override
	public final void onTrackSelected(int track) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (track < 0) {
			return;
		}

		playTrackAt(track);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu for a track.
	 *
	 * @param menu
	 *            the context menu.
	 * @param position
	 *            the track index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Each entry uses the action as group id (1 ringtone, 2 notification, 3 alarm, 4
			// share) and the track position as item id; onContextItemSelected relies on both.
			if (this.ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Callback methods
	//
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio366374_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gets the class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the results from an approve-settings flow.
	 *
	 * @param requestCode
	 *            The integer request code originally supplied to
	 *            startActivityForResult().
	 * @param resultCode
	 *            The integer result code returned by the child activity.
	 * @param intent
	 *            An Intent, which can return result data to the caller.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the code used by requestWriteSettingsAndSet. The result code is ignored; access is
		// read again with canWriteSettings.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestType != -1
						&& this.pendingItemIndex != -1) {
					requestStorageAndSet(this.pendingRequestType,
							this.pendingItemIndex);
				}
			} else {
				// Nothing we can do.
				this.pendingRequestType = -1;
				this.pendingItemIndex = -1;
			}
		}

		// Every request code, including 50, also reaches the superclass.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the user clicks on one of our views.
	 *
	 * @param v
	 *            the clicked view.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// The service receives this playlist before every play so TRACK_INDEX refers to
				// it. The index is 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 1;
				Intent intent = new Intent(
						this.audioService
								.getPlayAction(),
						null, this, this.audioService.getClass());
				intent.putExtra(
						"com.evretec.notification.sounds.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist
								.getCurrentIndex() : 0);
				intent.putExtra(
						"com.evretec.notification.sounds.extra.PLAYER_TYPE",
						1);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(
						this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(
						this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, prev and next go to it. Otherwise only the
			// local selection moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(this.audioService.getRewindAction(), null,
						this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String errorMessage = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, errorMessage,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(this.audioService.getSkipAction(), null, this,
						this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String errorMessage = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, errorMessage,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.indicator_shuffle) {
			ShuffleMode newMode;
			String statusText;
			ShuffleMode oldMode = getShuffleMode();
			if (oldMode == ShuffleMode.SEQUENTIAL) {
				newMode = ShuffleMode.SHUFFLE;
				statusText = getString(R.string.audio_shuffle_is_on);
			} else {
				newMode = ShuffleMode.SEQUENTIAL;
				statusText = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; each step is saved and
			// toasted.
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles a selected context menu item.
	 *
	 * @param item
	 *            the selected menu item.
	 * @return true if handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An id of -1 is not a track position and is left to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group 6 only records the pending item; the fetch itself starts in onPrepareDialog when
		// dialog 3 is shown.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem item2 = this.playlist.getItem(id);
				if (item2 != null) {
					this.pendingTrackInfoItem = item2;
					showDialog(3);
				}
			}
		} else {
			Intent intent = null;
			boolean refreshPlaylistView = false;
			boolean sendAnalytics = false;

			// Groups 1 to 3 first check write-settings access, then go through the storage
			// permission. The type values must match requestStorageAndSet's switch.
			switch (groupId) {
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(1, id);
					} else {
						requestWriteSettingsAndSet(1, id);
					}
				}
				break;
			case 2:
				if (this.notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, id);
					} else {
						requestWriteSettingsAndSet(2, id);
					}
				}
				break;
			case 3:
				if (this.alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, id);
					} else {
						requestWriteSettingsAndSet(3, id);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					String title = "";
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(id);
						if (item2 != null) {
							title = formatTrackLabel(item2);
							if (title.length() == 0) {
								title = getString(
										R.string.listening_to,
										ClassNames
												.getNameAt(
														this,
														this.classIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							String errorMessage = getString(R.string.error_could_not_get_selected_item);
							Toast toast = Toast.makeText(this,
									errorMessage, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						String errorMessage = getString(R.string.error_no_playlist);
						Toast toast = Toast.makeText(this, errorMessage,
								Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Groups 14 and 15 both play the track.
			case 14:
			case 15:
				playTrackAt(id);
				sendAnalytics = true;
				break;
			case 16:
				// Pause and stop (16, 17) act only on the track the service is on in this
				// playlist; for any other item nothing happens.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(id)) {
					this.audioService.playerType = 1;
					this.audioService.setResumePending(false);
					intent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(id)) {
					this.audioService.playerType = 1;
					this.audioService.setResumePending(false);
					intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Rewind restarts the current track and clears its saved progress. For any other
				// track only the saved progress is cleared, which needs the cache service.
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(id)) {
						this.audioService.playerType = 1;
						this.audioService.setResumePending(false);
						this.audioService.rewindToStart();

						if (this.cacheService != null) {
							// Reset the saved position in the cache too.
							this.cacheService.setItemProgress(
									this.playlist.getItemUri(id), 0);
						}

						refreshPlaylistView = true;
					} else {
						if (this.cacheService != null) {
							// Reset the saved position in the cache too.
							this.cacheService.setItemProgress(
									this.playlist.getItemUri(id), 0);

							refreshPlaylistView = true;
						}
					}
					if (refreshPlaylistView) {
						RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(id);
					if (item2 != null && item2.isCacheable()
							&& !item2.trackType.isLive()) {
						// PendingIntents with the same request code and an equal intent (extras
						// are not compared) are reused with their old extras. That is why the
						// auto-play and load intents each get their own code from
						// RequestCodes.nextRequestCode().
						int requestCode = RequestCodes.nextRequestCode();

						Playlist pl = this.playlist;
						String title = item2.title;

						// Create a pending intent that will start the
						// player.
						Intent autoPlayIntent = new Intent(
								"com.evretec.notification.sounds.audio.action.PLAY", null,
								this, AudioService.class);
						autoPlayIntent.putExtra(
								"com.evretec.notification.sounds.extra.TRACK_INDEX",
								id);
						autoPlayIntent.putExtra(
								"com.evretec.notification.sounds.extra.PLAYER_TYPE", 1);
						if (pl != null) {
							autoPlayIntent.putExtra(
									"com.evretec.notification.sounds.extra.PLAYLIST_ID",
									pl.id);
						}
						autoPlayIntent.putExtra(
								"com.evretec.notification.sounds.extra.PLAYLIST_MANAGER_PREFIX",
								Audio366374_PlaylistManager
										.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra(
									"com.evretec.notification.sounds.extra.TITLE",
									title);
						}

						// The load intent for the same playlist file travels inside the auto-play
						// intent, so the player receives a way to load this playlist.
						Intent loadIntent = Audio366374_PlaylistManager
								.createLoadIntent(this,
										"Audio366374" + "_playlist.json");
						autoPlayIntent.putExtra(
								"com.evretec.notification.sounds.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.nextRequestCode(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent
								.getService(this, requestCode, autoPlayIntent,
										0);

						// Without a bound cache service, the same download is sent as an intent
						// carrying AUTOPLAY and the pending intent.
						if (pendingIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.downloadWithOptions(item2.uri,
										false, true, pendingIntent);
							} else {
								Intent intent2 = new Intent(
										"com.evretec.notification.sounds.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent2.putExtra(
										"com.evretec.notification.sounds.extra.FROM_URI",
										item2.uri);
								intent2.putExtra(
										"com.evretec.notification.sounds.extra.AUTOPLAY", true);
								intent2.putExtra(
										"com.evretec.notification.sounds.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent2);
							}
							sendAnalytics = true;
						} else {
							String errorMessage = getString(R.string.error_unable_to_start_audio_service);
							Toast toast = Toast.makeText(this, errorMessage,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(id);
					if (item2 != null && item2.isCacheable()
							&& !item2.trackType.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(item2.uri);
						} else {
							intent = new Intent(
									"com.evretec.notification.sounds.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.evretec.notification.sounds.extra.FROM_URI",
									item2.uri);
							intent.putExtra(
									"com.evretec.notification.sounds.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service to read the state. Only QUEUED or
				// DOWNLOADING entries are cancelled.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item2 = this.playlist.getItem(id);
					if (item2 != null) {
						// Cancel a queued or running download.
						AudioCacheService cacheService = this.cacheService;
						String uri = item2.uri;
						if (cacheService.cache != null && uri != null
								&& uri.length() > 0) {
							CacheState state = cacheService.cache.getState(uri);
							if (state == CacheState.QUEUED
									|| state == CacheState.DOWNLOADING) {
								Intent cancelIntent = new Intent(
										"com.evretec.notification.sounds.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(),
										FileDownloader.class);
								cancelIntent.putExtra(
										"com.evretec.notification.sounds.extra.FROM_URI",
										uri);
								cancelIntent.putExtra(
										"com.evretec.notification.sounds.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra(
										"com.evretec.notification.sounds.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFile);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(id);
					if (item2 != null) {
						if (this.cacheService != null) {
							this.cacheService.delete(item2.uri);
						} else {
							intent = new Intent(
									"com.evretec.notification.sounds.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.evretec.notification.sounds.extra.FROM_URI",
									item2.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			if (sendAnalytics) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}

		return true;
	}

	/**
	 * Creates the player UI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio366374_activity_title);

		// Get the RecyclerView.
		this.recyclerView = findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes in
		// content do not change the layout size of the RecyclerView.
		this.recyclerView.setHasFixedSize(true);

		// Use a LinearLayoutManager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Find out what index we are in the array.
		if (this.classIndex == -1) {
			// Matched as package plus "." plus the array entry, e.g.
			// "com.evretec.notification.sounds." + "Audio366374". classIndex stays -1 if no entry
			// matches.
			String[] classNames = getResources().getStringArray(
					R.array.activity_000_classes);
			String myClass = getClass().getName();
			String packageName = getPackageName() + ".";

			for (int x = 0, xEnd = classNames.length; x < xEnd; x++) {
				String thisClass = packageName + classNames[x];
				if (myClass.equals(thisClass)) {
					this.classIndex = x;
					break;
				}
			}
		}

		boolean forceExpanderService = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo", false);
			// Key names must match onSaveInstanceState exactly, including "LastBad7Html".
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch interrupted by recreation forces a playlist load with max age 0 below.
			if (this.pendingTrackInfoItem != null) {
				forceExpanderService = true;
			}

			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setStatusText(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady", false);
			this.needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction", false);
			this.playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable", false);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Used to start playback from a specific track.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;
		// If the manager is still loading or expanding from an earlier instance, no new request is
		// made. Its result arrives through the receiver registered in onStart.
		if (!Audio366374_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// Accept a playlist up to a day old, unless track info is
				// being shown or fetched.
				long thresholdMillisecs = this.showingTrackInfo
						|| forceExpanderService ? 0L : DateUtils.DAY_IN_MILLIS;
				// Max age is 0 when track info is shown or pending, otherwise one day (86,400,000
				// ms).
				loadPlaylist(thresholdMillisecs);
			} else {
				// The playlist won't expand, so create one from the files list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio366374" + "/playlist_0";
				builder.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCES;

				Resources resources = getResources();
				String[] filenames = resources
						.getStringArray(R.array.Audio366374_track_files);
				String[] titles = resources
						.getStringArray(R.array.Audio366374_track_titles);
				String[] descriptions = resources
						.getStringArray(R.array.Audio366374_track_descriptions);
				String[] types = resources
						.getStringArray(R.array.Audio366374_track_types);

				builder.setTracks(filenames, titles, descriptions, types);
				builder.playlistType = Playlist.PlaylistType.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();
				this.playlist = builder.build();

				// Continue initialization by updating the view with the new
				// playlist.
				refreshPlaylistView();
			}
		} else {
			// Without saved state the flags cannot be restored, so they are recomputed.
			if (savedInstanceState == null) {
				// Activity was stopped while loading/expanding.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
			}

			if (Audio366374_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.attach(this,
				findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			// Captured so onPause can tell a rotation from a real pause.
			this.initialRotation = display.getRotation();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the track info and progress dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			// A new view is inflated each time the dialog is created; onPrepareDialog and
			// onSaveInstanceState read from this field.
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Audio366374.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							Audio366374.this.showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next request
					// builds it again.
					if (Audio366374.this.trackInfoTask != null) {
						Audio366374.this.trackInfoTask.cancel(true);
						Audio366374.this.trackInfoTask = null;
						Audio366374.this.pendingTrackInfoItem = null;
						Audio366374.this.removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Populates the action bar with menu options.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu based on XML file.
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when refresh is offered; a pending spinner request is
		// replayed now that the item exists.
		if (this.needRefreshAction) {
			// Get the refresh item.
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the spinner, if it's supposed to be turning.
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Nulled so later start and stop calls only set the flag.
			this.refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.attach(this,
				findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback unless the instance is being retained, and cancels the
	 * track info task.
	 */
	@Override
	public void onDestroy() {
		if (this.audioService != null) {
			// Skipped while the instance is retained, so a configuration change does not stop the
			// track.
			if (!this.retainingInstance) {
				if (this.audioService.isPlaying()) {
					Intent intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				}
			}
		}

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		// Dropped so later callbacks see no service once the activity is gone.
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles a selected options menu item.
	 *
	 * @param item
	 *            the selected menu item.
	 * @return true if handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		RepeatMode repeatMode = null;
		ShuffleMode shuffleMode = null;
		int id = item.getItemId();

		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share: {
			// Compose the share text.
			String title = "";

			if (this.audioService != null && this.audioService.hasNowPlaying()) {
				// Get the current audio item description, use it if its valid.
				String audioTitle = this.audioService.getNowPlayingText();
				// The now-playing text is used unless it is empty or equals the no_track string.
				if (audioTitle != null
						&& audioTitle.length() > 0
						&& !audioTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, audioTitle);
				}

				// Add the current item URI.
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isUrl()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.uri;
					}
				}
			} else {
				if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					title = formatTrackLabel(this.playlist.getCurrentItem());
				}
			}

			// Falls back to the activity's name from ClassNames.
			if (title.length() == 0) {
				title = getString(R.string.listening_to,
						ClassNames.getNameAt(this, this.classIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			break;
		}
		case R.id.shuffle_mode_on:
			shuffleMode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				repeatMode = RepeatMode.OFF;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				repeatMode = RepeatMode.ALL_TRACKS;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				repeatMode = RepeatMode.ONE_TRACK;
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
		}

		if (repeatMode != null) {
			setRepeatMode(repeatMode, null);
			handled = true;
		}

		// Unhandled items, and repeat choices without a playlist, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop playback unless the display rotation has changed.
		if (this.audioService != null && this.audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// Playback stops on pause only when the display rotation matches the one seen in
				// onCreate. A pause caused by rotating the device leaves the track playing across
				// the restart. If the display was null in onCreate, initialRotation stays -1,
				// never matches, and this never stops playback.
				if (this.initialRotation == rotation) {
					Intent intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				}
			}
		}

		// Save the top item.
		saveScrollPosition();

		// Cleared on every pause so a stale retain from an earlier cycle cannot keep later stops
		// from happening.
		this.retainingInstance = false;
	}

	/**
	 * Prepares the dialog for showing.
	 *
	 * @param id
	 *            the dialog id.
	 * @param dialog
	 *            the dialog instance to be shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Filled only while showingTrackInfo. Each section with an empty value hides its
			// heading, line and text.
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					// Set up the title.
					TextView textView = this.trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						String title = this.trackTitle != null
								&& this.trackTitle.length() > 0 ? this.trackTitle
								: getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					View header = this.trackInfoView
							.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);

					// The track artist.
					textView = this.trackInfoView
							.findViewById(R.id.artist_text);
					if (this.trackArtist != null && this.trackArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);

					// The track album.
					textView = this.trackInfoView
							.findViewById(R.id.album_text);
					if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);

					// The track year.
					textView = this.trackInfoView
							.findViewById(R.id.year_text);
					if (this.trackYear != null && this.trackYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);

					// The shoutcast metadata.
					textView = this.trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (this.trackShoutcast != null
							&& this.trackShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = this.trackInfoView
							.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);

					// The track description.
					textView = this.trackInfoView
							.findViewById(R.id.description_text);
					if (this.trackDescription != null
							&& this.trackDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = this.trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog lays out the text;
								// trackInfoScrollY carries the position across recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												Audio366374.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Captured in a final local because the callbacks clear pendingTrackInfoItem before
			// they use the item.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.trackType.isLive()) {
					// A stream whose last reply was html is not fetched again; its local info is
					// shown instead.
					if (isNewHtml(item.uri)) {
						this.pendingTrackInfoItem = item;

						// Get the stream metadata.
						NetworkTrackInfoTask.Listener infoListener = new NetworkTrackInfoTask.Listener() {
							@Override
							public void onInfoReady(final String html) {
								Audio366374.this.trackInfoTask = null;
								Audio366374.this.pendingTrackInfoItem = null;
								Audio366374.this.handler
										.post(new Runnable() {
											@Override
											public void run() {
												// Remembers the source so the next request for it
												// skips the network. The progress dialog is closed
												// without showing any info.
												Audio366374.this.lastBadHtml = html;
												Audio366374.this
														.removeDialog(3);
											}
										});
							}

							@Override
							public void onMetadataReady(
									ShoutcastMetadata metadata) {
								// showTrackInfo posts to the UI thread itself.
								showTrackInfo(item, metadata);
							}
						};
						NetworkTrackInfoTask networkTask = new NetworkTrackInfoTask(
								infoListener);
						this.trackInfoTask = networkTask;
						networkTask.execute(new String[] { item.uri });
					} else {
						// Show the local info only.
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
					return;
				}

				this.pendingTrackInfoItem = item;

				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
					@Override
					public void onInfoReady(final MultimediaInfo multimediaInfo) {
						Audio366374.this.trackInfoTask = null;
						Audio366374.this.pendingTrackInfoItem = null;
						// Dialog and field changes are posted to the UI-thread handler rather than
						// made in the listener.
						Audio366374.this.handler.post(new Runnable() {
							@Override
							public void run() {
								Audio366374.this.removeDialog(3);

								Audio366374.this.trackTitle = item.title;
								if (multimediaInfo != null) {
									Audio366374.this.trackArtist = multimediaInfo.getArtist();
									Audio366374.this.trackAlbum = multimediaInfo.getAlbum();
									Audio366374.this.trackYear = multimediaInfo.getYear();
								} else {
									Audio366374.this.trackArtist = "";
									Audio366374.this.trackAlbum = "";
									Audio366374.this.trackYear = "";
								}
								Audio366374.this.trackShoutcast = "";
								Audio366374.this.trackDescription = item.description;
								Audio366374.this.trackInfoScrollY = 0;

								Audio366374.this.showingTrackInfo = true;
								Audio366374.this.showDialog(2);
							}
						});
					}
				};

				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
							infoListener);
					this.trackInfoTask = assetTask;

					try {
						String filename = item.uri;
						String rootFolder = this.playlist != null ? this.playlist.folder : null;
						// Assets in a folder are opened as "folder/uri", e.g. "sounds/a.mp3". A
						// null or empty folder uses the uri as is.
						if (rootFolder != null && !"".equals(rootFolder)) {
							filename = rootFolder + "/" + filename;
						}

						// openFd throws IOException for a missing asset, and also for one stored
						// compressed in the package.
						assetTask.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(filename) });
					} catch (IOException e) {
						// On failure the progress dialog is dropped and no info dialog is shown.
						e.printStackTrace();

						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;

						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									Audio366374.this.removeDialog(3);
								}
							});
						}
					}
				} else {
					UriTrackInfoTask uriTask = new UriTrackInfoTask(infoListener);
					this.trackInfoTask = uriTask;
					uriTask.execute(new String[] { item.uri });
				}
			} else {
				// No pending item, so the progress dialog is simply closed.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Audio366374.this.removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the repeat mode item that matches the current repeat mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				// The "off" item is checked for OFF and for any other value.
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles set-ringtone permission request results.
	 *
	 * @param requestCode
	 *            the integer request code originally supplied to
	 *            requestPermissions().
	 * @param permissions
	 *            the requested permissions.
	 * @param grantResults
	 *            the grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Codes 1 to 3 are the request types from requestStorageAndSet; type 3 sets the alarm
		// sound. A denial, or an empty result from an interrupted request, does nothing.
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		// Cleared after every result: granted, denied, or for another request code.
		this.pendingRequestType = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. Status EXPANDED expands again; SAVED reloads
		// with a one-day max age (86,400,000 ms).
		if (this.playlistExpandable) {
			AdHelper.reload();

			PlaylistStatus status = Audio366374_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Set on the configuration-change path. onPause clears it again, so onDestroy and
		// onUserLeaveHint skip their stop only when this call came after the latest onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and playlist state.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Saved only while a fetch is pending; onCreate uses its presence to force a fresh load.
		if (this.pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo",
					this.pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// Scroll position.
		if (this.showingTrackInfo) {
			// Scroll is read from the live view only while the dialog is up. Otherwise the key is
			// absent and onCreate reads 0.
			if (this.trackInfoView != null) {
				View view = this.trackInfoView
						.findViewById(R.id.scrollview);
				if (view != null) {
					this.trackInfoScrollY = view.getScrollY();
					bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}

		bundle.putString("TrackInfoTitle", this.trackTitle);
		bundle.putString("TrackInfoAlbum", this.trackAlbum);
		bundle.putString("TrackInfoArtist", this.trackArtist);
		bundle.putString("TrackInfoYear", this.trackYear);
		bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
		bundle.putString("TrackInfoDescription", this.trackDescription);

		bundle.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);

		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// Status text.
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting blocks a second bind while one from here or from playTrackAt is pending.
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;

			Intent intent = new Intent(
					"com.evretec.notification.sounds.soundboard.action.START",
					null, this, SoundboardService.class);
			intent.putExtra(
					"com.evretec.notification.sounds.extra.PLAYER_TYPE",
					1);
			bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null. onStop unregisters and nulls them, so each
		// start/stop pair registers them once.
		if (this.audioServiceReceiver == null) {
			final String[] actions = {
					"com.evretec.notification.sounds.broadcast.STATE_CHANGED",
					"com.evretec.notification.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.evretec.notification.sounds.broadcast.POSITION_CHANGED",
					"com.evretec.notification.sounds.broadcast.TRACK_CHANGED",
					"com.evretec.notification.sounds.broadcast.ERROR", };

			IntentFilter intentFilter;

			// Setup broadcast receiver for the audio service.
			intentFilter = new IntentFilter(actions[0]);
			for (int x = 1, xEnd = actions.length; x < xEnd; x++) {
				intentFilter.addAction(actions[x]);
			}
			// Broadcasts with no category still match; the added category lets ones tagged DEFAULT
			// match too.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			final String[] actions = {
					"com.evretec.notification.sounds.SetRingtoneService.RINGTONE_SET",
					"com.evretec.notification.sounds.SetRingtoneService.ERROR", };

			IntentFilter intentFilter;

			// Setup broadcast receiver for SetRingtoneService.
			intentFilter = new IntentFilter(actions[0]);
			for (int x = 1, xEnd = actions.length; x < xEnd; x++) {
				intentFilter.addAction(actions[x]);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			final String[] actions = {
					"com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.evretec.notification.sounds.Audio366374.PlaylistManager.broadcast.ERROR", };

			IntentFilter intentFilter;

			// Setup broadcast receiver for PlaylistManager.
			intentFilter = new IntentFilter(actions[0]);
			for (int x = 1, xEnd = actions.length; x < xEnd; x++) {
				intentFilter.addAction(actions[x]);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Releases the audio service and the broadcast receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if it's not being saved or expanded.
		if (this.playlistExpandable
				&& !Audio366374_PlaylistManager.isSavingOrExpanding(this)) {
			// Expandable playlists are saved on every stop unless the manager is already saving or
			// expanding. Playlists built from resources are never saved here.
			savePlaylist();
		}

		// Stop the cache task.
		if (this.cacheTask != null) {
			// cancel(true) interrupts the sync, and its onPostExecute then skips the redraw.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound) {
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		// Remove all broadcast receivers.
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Clear views bound to the audioService.
		this.trackTitleView = null;
		// Dropped so progress updates stop touching the seek bar until it is set again.
		this.seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Saves toolbar color.
	 *
	 * @param color
	 *            the toolbar color.
	 * @param index
	 *            the color index.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int index) {
		// -1 means no color was picked, so the previous color is kept.
		if (color != -1) {
			this.toolbarColor = color;
		}
	}

	/**
	 * Stops playback when the user leaves, unless the instance is being
	 * retained.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (this.audioService != null) {
			// Same retained-instance rule as onDestroy: leaving the activity stops a playing track
			// unless an instance is being retained.
			if (!this.retainingInstance) {
				if (this.audioService.isPlaying()) {
					Intent intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					startService(intent);
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Service connections
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Connection to the audio service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		/**
		 * Hands the playlist to the audio service once connected.
		 *
		 * @param componentName
		 *            the component name.
		 * @param binder
		 *            the object used to communicate with the service.
		 */
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			// Get the client handle to the service connection.
			Audio366374.this.audioService = (AudioService) ((ServiceBinder) binder)
					.serviceReference.get();
			// Set first, so onStop unbinds even when no playlist exists yet.
			Audio366374.this.serviceBound = true;

			if (Audio366374.this.playlist != null
					&& Audio366374.this.audioService != null) {
				Playlist activePlaylist = Audio366374.this.audioService
						.getPlaylist();
				// A service with a non-empty playlist keeps it. Ours replaces it only when the
				// service has none or an empty one.
				if (activePlaylist != null && activePlaylist.size() != 0) {
					// Use the service's playlist if it's the same one.
					if (Audio366374.this.playlist.isSamePlaylist(activePlaylist)) {
						// The service's instance is adopted so the list shows its current index
						// and states.
						Audio366374.this.playlist = activePlaylist;

						Audio366374.this.audioService.playerType = 1;
						Audio366374.this.audioService.setResumePending(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio366374.this.recyclerView
								.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter
									.setPlaylist(activePlaylist);
						}
					}
				} else {
					// Give the service our playlist.
					Audio366374.this.audioService
							.setPlaylist(Audio366374.this.playlist);
					Audio366374.this.audioService.playerType = 1;
					Audio366374.this.audioService.setResumePending(false);
				}

				// Auto-play waits for the connection because playTrackAt does nothing without a
				// service.
				if (Audio366374.this.autoPlayTrack >= 0) {
					playTrackAt(Audio366374.this.autoPlayTrack);
					Audio366374.this.autoPlayTrack = -1;
					Audio366374.this.pendingAutoPlay = false;
				} else if (Audio366374.this.pendingAutoPlay) {
					playTrackAt(0);
					Audio366374.this.pendingAutoPlay = false;
				}
			}
		}

		/**
		 * Marks the service as unbound.
		 *
		 * @param componentName
		 *            the component name.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio366374.this.serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * Sets up the cache and loads the cache index.
		 *
		 * @param componentName
		 *            the component name.
		 * @param binder
		 *            the object used to communicate with the service.
		 */
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			final String newCacheFilename = "audio_cache.dat";

			// Get the client handle to the service connection.
			Audio366374.this.cacheService = (AudioCacheService) ((ServiceBinder) binder)
					.serviceReference.get();
			Audio366374.this.cacheBound = true;

			// Set the actual cache to use.
			AudioCacheService cacheService = Audio366374.this.cacheService;
			if (newCacheFilename.length() > 0) {
				// When the current cache file has a name, its cache is registered and saved under
				// that name before switching, so its entries are kept.
				if (cacheService.cache != null) {
					if (!newCacheFilename.equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null
								|| cacheService.currentFile.length() <= 0) {
							cacheService.switchCache(newCacheFilename, true);
						} else {
							AudioCacheService.registerCache(
									cacheService.currentFile,
									cacheService.cache);
							cacheService.save(cacheService.currentFile);
							cacheService.switchCache(newCacheFilename, false);
						}
					}
				} else {
					// No cache object yet, so nothing is saved before the switch.
					cacheService.switchCache(newCacheFilename, false);
				}
			}

			// Merge this activity's cache file into the current cache.
			String crossStartupFilename = "Audio366374_cache.dat";
			cacheService = Audio366374.this.cacheService;
			if (crossStartupFilename.length() > 0) {
				// The per-activity file is merged into the current cache and deleted. This is
				// skipped when the file was recorded as not found, or when it is itself the
				// current file.
				if (!AudioCacheService.wasNotFound(cacheService,
						crossStartupFilename)) {
					if (!crossStartupFilename
							.equals((cacheService.currentFile))) {
						Intent intent = new Intent(cacheService,
								AudioCacheLoader.class);
						intent.putExtra(
								"com.evretec.notification.sounds.extra.FILENAME",
								crossStartupFilename);
						intent.putExtra(
								"com.evretec.notification.sounds.extra.MERGE_AND_DELETE",
								true);
						cacheService.startService(intent);
					}
				}
			}

			Audio366374.this.cacheTask = new CacheSyncTask();
			Audio366374.this.cacheTask.activity = Audio366374.this;
			Audio366374.this.cacheTask.execute();
		}

		/**
		 * Marks the cache service as unbound.
		 *
		 * @param componentName
		 *            the component name.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio366374.this.cacheBound = false;
			Audio366374.this.pendingLoader = null;
		}
	};

	// //////////////////////////////////////////////////////////////////////////
	//
	// Player stuff
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Makes the current time text blink.
	 */
	private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (Audio366374.this.currentTimeView != null) {
				Audio366374.this.currentTimeView
						.setVisibility(Audio366374.this.blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				// Visibility alternates on each tick; the flag flips only while the view exists.
				Audio366374.this.blinkVisible = !Audio366374.this.blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar progress and time while playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (Audio366374.this.audioService != null) {
				if (Audio366374.this.seekBar != null) {
					int position = Audio366374.this.audioService.getCurrentPosition();
					// -1 means no position is known; the bar is set to -1 and the time reads
					// "0:00".
					if (position != -1) {
						Audio366374.this.seekBar.setProgress(position);

						if (Audio366374.this.currentTimeView == null) {
							Audio366374.this.currentTimeView = findViewById(R.id.time_current);
						}
						if (Audio366374.this.currentTimeView != null) {
							Audio366374.this.currentTimeView
									.setText(TimeFormatter.format(position));
						}
					} else {
						Audio366374.this.seekBar.setProgress(position);

						if (Audio366374.this.currentTimeView == null) {
							Audio366374.this.currentTimeView = findViewById(R.id.time_current);
						}
						if (Audio366374.this.currentTimeView != null) {
							Audio366374.this.currentTimeView.setText("0:00");
						}
					}

					// Update the progress bar after a second.
					if (Audio366374.this.audioService.isPlaying()) {
						// Reschedules itself every 1000 ms only while playing. The loop ends on
						// pause or stop and must be posted again to restart.
						Audio366374.this.seekBar.postDelayed(
								Audio366374.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};
}
