/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.evretec.notification.sounds;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {

	/**
	 * @return the time as "m:ss", e.g. 75000 gives "1:15"; a negative time gives "0:00".
	 */
	static String format(int millis) {
		// Leftover milliseconds are dropped, so 59999 gives 0:59, and minutes never wrap, so
		// 3600000 gives 60:00.
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
