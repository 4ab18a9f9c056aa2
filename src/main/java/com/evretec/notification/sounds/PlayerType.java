/*
 * STREAM is the only value and is the default that PodcastPreferences returns.
 */
package com.evretec.notification.sounds;

/**
 * How the player plays its tracks.
 */
enum PlayerType {
	STREAM
}
