/*
 * Runs playback for a Playlist as a foreground service: each track gets a fresh AudioPlayer, is
 * prepared asynchronously and reported through PlaybackState changes. Command methods such as
 * startPlayback, skipTrack and stopPlayback move between tracks and states, while player and focus
 * callbacks advance, stop or pause playback. A static instance lets reloaded playlists reach the
 * running service, and every change goes out as a local broadcast under the BROADCAST prefix.
 */
package com.evretec.notification.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.evretec.notification.sounds.Playlist.RepeatMode;
import com.evretec.notification.sounds.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, bundled sounds from the assets or urls, as a foreground service.
 * The subclass routes the start commands to the methods here, starts a prepared track in
 * onPrepared and supplies the actions, the notification id and the audio focus handling. Changes
 * go out as local broadcasts.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	/**
	 * Preparing lasts from opening a track until the subclass starts it from onPrepared.
	 */
	enum PlaybackState { Playing, Paused, Stopped, Preparing }

	enum FocusState { FOCUSED, UNFOCUSED }

	private static final String BROADCAST = "com.evretec.notification.sounds.broadcast.";
	private static final String EXTRA = "com.evretec.notification.sounds.extra.";
	private static final String CHANNEL_ID = "audio_player";

	/** The running service, or null. */
	private static AudioService instance;

	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.UNFOCUSED;
	AudioFocusHelper focusListener;
	/** The player of the current track; null when stopped. */
	AudioPlayer player;
	/**
	 * Not changed by the methods here; it is sent as PLAYER_TYPE with each state broadcast.
	 */
	int playerType;

	private Playlist playlist;
	/** The track last started, or null. */
	private AudioItem currentItem;
	/**
	 * Shown by the next showNotification; updateNotificationText sets it and stopPlayback clears
	 * it.
	 */
	private String nowPlayingText;
	/** Whether regaining audio focus resumes playback (after a transient loss). */
	private boolean resumePending;

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	abstract int getNotificationId();

	/** The foreground service type, used from API 29. */
	abstract int getServiceType();

	/** The focus request, used from API 26. */
	abstract AudioFocusRequest getAudioFocusRequest();

	abstract void requestAudioFocus();

	abstract void abandonAudioFocus();

	protected abstract void onBufferingUpdate();

	protected abstract void onPlaybackPaused();

	protected abstract void onPlaybackResumed();

	protected abstract void onPlaybackStopped();

	protected abstract void onTrackChanged(String realId);

	protected abstract void onTrackProgress(String realId, long progress);

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any playlist callback can adopt into this service, and cleared in onDestroy.
		instance = this;
		focusListener = new AudioFocusHelper(this);
		// The channel must exist on API 26+ before showNotification posts to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		// The player goes first, so no track keeps playing once focus is given up.
		releasePlayer();
		abandonAudioFocus();
		instance = null;
		super.onDestroy();
	}

	// Playlist

	static void onPlaylistLoaded(Playlist loaded) {
		adopt(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded) {
		adopt(expanded);
	}

	/** A running service that holds the same playlist takes this one, staying on its track. */
	private static void adopt(Playlist newPlaylist) {
		AudioService service = instance;
		// Only a playlist that isSamePlaylist matches replaces the running one; others are ignored
		// here.
		if (service != null && newPlaylist != null && newPlaylist.isSamePlaylist(service.playlist)) {
			AudioItem item = service.getCurrentItem();
			for (int i = 0; i < newPlaylist.size(); i++) {
				// E.g. if the service is on bell.mp3 and the new list has it at index 3, index 3
				// becomes current; when no track matches, the new list keeps its own index.
				if (AudioItem.areSame(item, newPlaylist.getItem(i))) {
					newPlaylist.setCurrentIndex(i);
					break;
				}
			}
			service.playlist = newPlaylist;
		}
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** @return the track last started, else the playlist's current one; null when none. */
	AudioItem getCurrentItem() {
		// A url started with startUrlPlayback is returned here even though it is not in the
		// playlist.
		return currentItem != null ? currentItem : playlist == null ? null : playlist.getCurrentItem();
	}

	int getCurrentTrackIndex() {
		return playlist == null ? -1 : playlist.getCurrentIndex();
	}

	RepeatMode getRepeatMode() {
		return playlist == null ? RepeatMode.OFF : playlist.repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	ShuffleMode getShuffleMode() {
		return playlist == null ? ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	// State

	/** Makes the player match the state (Playing starts the prepared player) and broadcasts it. */
	void setPlaybackState(PlaybackState state) {
		// Playing and Paused need a non-null player. The state is stored and broadcast only after
		// the player call, so listeners see it once it has taken effect.
		if (state == PlaybackState.Playing) {
			requestAudioFocus();
			player.start();
		} else if (state == PlaybackState.Paused) {
			player.pause();
		} else if (state == PlaybackState.Stopped) {
			releasePlayer();
		}
		playbackState = state;
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** @return true while the player is on a url or live stream rather than a bundled sound. */
	boolean isStreaming() {
		// currentItem is set whenever a player is created, so it is non-null here.
		return player != null && !currentItem.isAsset();
	}

	// Commands

	/**
	 * Plays the TRACK_INDEX track (by default the current one). The track the player is already
	 * on keeps its player: it resumes when paused, and goes on from where the subclass put it
	 * when playing.
	 */
	void startPlayback(Intent intent) {
		if (playlist == null) {
			return;
		}
		// Without TRACK_INDEX the playlist's current index is used.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		// Same track with a live player: only the index is updated, Playing and Preparing are left
		// alone and only Paused resumes. Otherwise a new player opens the track from the start.
		if (player != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			playlist.setCurrentIndex(index);
			if (isPaused()) {
				resume();
			}
		} else {
			playTrack(index);
		}
	}

	/** Plays the url in the intent's data. */
	void startUrlPlayback(Intent intent) {
		// No folder, and the item stays outside the playlist, so its completion stops playback.
		play(new AudioItem(intent.getDataString(), null, null, TrackType.URL), null);
	}

	void pausePlayback(boolean abandonFocus) {
		if (isPlaying()) {
			setPlaybackState(PlaybackState.Paused);
			onPlaybackPaused();
			// Reports where playback paused, in milliseconds, keyed by the uri.
			onTrackProgress(currentItem.uri, getCurrentPosition());
		}
		if (abandonFocus) {
			// Focus is abandoned even when nothing was playing.
			abandonAudioFocus();
		}
	}

	/** Pauses, giving up focus, when playing (pausePlayback does nothing otherwise). */
	void pauseIfPlaying() {
		pausePlayback(true);
	}

	/**
	 * The intent is not read; focus regain passes null.
	 */
	void resumeIfPaused(Intent intent) {
		if (isPaused()) {
			resume();
		}
	}

	void skipTrack() {
		// -1 from next means no track to move to, and playback then continues unchanged.
		int index = playlist == null ? -1 : playlist.next(Playlist.AdvanceType.MANUAL);
		if (index != -1) {
			playTrack(index);
		}
	}

	/** Plays the previous track, or restarts the current one when there is none. */
	void rewindTrack() {
		int index = playlist == null ? -1 : playlist.previous();
		if (index != -1) {
			playTrack(index);
		} else {
			rewindToStart();
		}
	}

	/** Moves the current track back to 0, when its player can seek. */
	void rewindToStart() {
		if (player != null && player.supports(AudioPlayer.Command.SEEK_TO)) {
			player.seekTo(0);
		}
	}

	void stopPlayback() {
		// Stopped releases the player first; then focus, the foreground notification and the
		// now-playing text go, and the subclass is told last.
		setPlaybackState(PlaybackState.Stopped);
		abandonAudioFocus();
		stopForeground(true);
		updateNotificationText(null);
		onPlaybackStopped();
	}

	private void resume() {
		setPlaybackState(PlaybackState.Playing);
		onPlaybackResumed();
	}

	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			playlist.setCurrentIndex(index);
			play(item, playlist.folder);
		}
	}

	/**
	 * Opens the item in a new player and prepares it asynchronously; onPrepared starts it. A
	 * bundled sound is read from the assets, inside the folder when one is given.
	 */
	private void play(AudioItem item, String folder) {
		// currentItem is set before opening, so an error report names the new track.
		releasePlayer();
		currentItem = item;
		player = new AudioPlayer(this, item.trackType.isLive());
		try {
			if (item.isAsset()) {
				// E.g. folder sounds and uri bell.mp3 give sounds/bell.mp3; an empty or null
				// folder reads the uri as is.
				String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					// The descriptor is closed right after open; MediaPlayer allows closing it
					// once setDataSource returns.
					player.open(fd);
				}
			} else {
				player.open(item.uri);
			}
		} catch (IOException e) {
			// reportError stops playback, so no Preparing state or track change is announced for a
			// failed open.
			reportError();
			return;
		}
		// Announced only after the source opened; the subclass later starts it from onPrepared.
		setPlaybackState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		onTrackChanged(item.uri);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	// Player events

	/** The next track follows the repeat mode; without one (or after a url) playback stops. */
	void onTrackCompleted() {
		// Advances only while the playlist's current item is still the finished one; a url from
		// startUrlPlayback or a changed index gives -1 and stops.
		int index = playlist != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem)
				? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
		if (index != -1) {
			playTrack(index);
		} else {
			stopPlayback();
		}
	}

	/** Stops and reports a sound that cannot be played. */
	void reportError() {
		// E.g. a track titled Bell gives Unable to play Bell; an untitled one shows its uri.
		String message = "Unable to play " + getTrackTitle();
		stopPlayback();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	/** A loss of focus pauses; regaining it after a transient loss resumes. */
	void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focusState = FocusState.FOCUSED;
			if (resumePending) {
				resumePending = false;
				// Resumes only if playback is still paused; a stop in the meantime leaves it
				// stopped.
				resumeIfPaused(null);
			}
		} else if (focusChange < 0) {
			// The AUDIOFOCUS_LOSS values are negative.
			boolean transientLoss = focusChange != AudioManager.AUDIOFOCUS_LOSS;
			// LOSS_TRANSIENT and LOSS_TRANSIENT_CAN_DUCK count as transient and keep focus
			// registered; e.g. playing then LOSS_TRANSIENT sets resumePending and pauses, a second
			// transient loss while paused keeps it set, and a permanent AUDIOFOCUS_LOSS clears it
			// and abandons focus.
			resumePending = transientLoss && (resumePending || isPlaying());
			pausePlayback(!transientLoss);
		}
	}

	// Position and text

	/** @return the position in milliseconds, or -1 when none is known. */
	int getCurrentPosition() {
		// -1 also while the player is still preparing.
		return player == null ? -1 : player.getCurrentPosition();
	}

	boolean hasNowPlaying() {
		return nowPlayingText != null;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	/** @return the title of the current track (its uri when untitled), or the no-track text. */
	String getTrackTitle() {
		AudioItem item = getCurrentItem();
		if (item == null) {
			return getString(R.string.no_track);
		}
		// An empty title counts as missing.
		return item.title == null || item.title.isEmpty() ? item.uri : item.title;
	}

	/** Sets the now-playing text (null for none) that the next showNotification shows. */
	void updateNotificationText(String text) {
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
	}

	/** Runs in the foreground with a notification of the now-playing text that opens the player. */
	void showNotification() {
		// Tapping the notification opens Audio366374.
		PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, Audio366374.class),
				PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentIntent(content)
				.setOngoing(true)
				.build();
		// The three-argument startForeground with a service type exists from API 29.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(getNotificationId(), notification, getServiceType());
		} else {
			startForeground(getNotificationId(), notification);
		}
	}

	/** Media usage, music content: for the player and the focus request. */
	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	/** Tells where a seek has landed. */
	void broadcastPosition(int millis) {
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
	}

	private void broadcast(Intent intent) {
		// Local broadcasts stay inside this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
