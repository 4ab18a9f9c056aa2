/*
 * Wraps AudioManager focus calls for AudioService and forwards focus changes to it.
 */
package com.evretec.notification.sounds;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus, and hands focus changes to the service. Each request or
 * abandon returns true when the system grants it.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/** API 26+. */
	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean requestFocus(int durationHint) {
		// Registers this object as the focus listener for the music stream, so changes reach
		// onAudioFocusChange below; durationHint is e.g. AUDIOFOCUS_GAIN.
		return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** API 26+. */
	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		// Releases only the listener-based request; one made through an AudioFocusRequest is
		// released with abandonFocus(request).
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Passes the raw value on; AudioService decides what a gain or loss means.
		service.onAudioFocusChange(focusChange);
	}
}
