/*
 * Reads the player type stored under PLAYER_TYPE in a private preferences file named after this
 * class.
 */
package com.evretec.notification.sounds;

import android.content.Context;

/**
 * Reads the saved player settings.
 */
final class PodcastPreferences {

	/**
	 * @return the saved player type, STREAM when none is saved.
	 */
	static PlayerType getPlayerType(Context context) {
		// valueOf throws for a stored name that matches no PlayerType.
		return PlayerType.valueOf(context
				.getSharedPreferences("com.evretec.notification.sounds.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
