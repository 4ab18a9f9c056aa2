/*
 * Three track kinds; only STREAM reports itself live through isLive.
 */
package com.evretec.notification.sounds;

/**
 * Kind of a track, as named in the track types array.
 */
public enum TrackType {
	/** A sound file bundled in the assets. */
	FILE,
	/** A remote file. */
	URL,
	/** A live stream. */
	STREAM;

	public boolean isLive() {
		return this == STREAM;
	}
}
