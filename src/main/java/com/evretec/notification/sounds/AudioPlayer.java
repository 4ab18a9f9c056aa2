/*
 * Wraps a single-use MediaPlayer for one track: open prepares it asynchronously, the prepared
 * callback marks it ready, and every player event is forwarded to the AudioService.
 */
package com.evretec.notification.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one track over a MediaPlayer and reports its events to the service that made it.
 */
final class AudioPlayer {

	enum Command { SEEK_TO }

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final boolean live;
	/**
	 * Set only by the prepared callback; gates seeking and position reads.
	 */
	private boolean prepared;

	AudioPlayer(AudioService service, boolean live) {
		this.live = live;
		mediaPlayer.setAudioAttributes(service.getAudioAttributes());
		mediaPlayer.setOnPreparedListener(mp -> {
			prepared = true;
			service.onPrepared(mp);
		});
		mediaPlayer.setOnCompletionListener(mp -> service.onTrackCompleted());
		mediaPlayer.setOnErrorListener((mp, what, extra) -> {
			service.reportError();
			// Returning true marks the error handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		});
		mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> service.onBufferingUpdate());
		// Reports where each seek landed, e.g. 0 after rewindToStart.
		mediaPlayer.setOnSeekCompleteListener(mp -> service.broadcastPosition(mp.getCurrentPosition()));
	}

	/** Prepares a bundled sound asynchronously; the descriptor may be closed afterwards. */
	void open(AssetFileDescriptor fd) throws IOException {
		mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		// Each AudioPlayer is opened once; the service makes a new one per track.
		mediaPlayer.prepareAsync();
	}

	/** Prepares a url asynchronously. */
	void open(String url) throws IOException {
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepareAsync();
	}

	/** Seeking works once prepared, and never on a live stream. */
	boolean supports(Command command) {
		return command == Command.SEEK_TO && prepared && !live;
	}

	void seekTo(int millis) {
		mediaPlayer.seekTo(millis);
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	/** @return the position in milliseconds, or -1 before the player is prepared. */
	int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	void release() {
		// The MediaPlayer cannot be used after this.
		mediaPlayer.release();
	}
}
