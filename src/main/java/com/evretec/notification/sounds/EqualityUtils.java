/*
 * Null-tolerant equality check, used by Playlist to compare ids and owners.
 */
package com.evretec.notification.sounds;

public final class EqualityUtils {

	private EqualityUtils() {
	}

	/**
	 * @return true when both are null or a equals b.
	 */
	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
