/*
 * Two process-wide flags with getters. The package may change the fields directly; downloads start
 * allowed and auto-download starts off.
 */
package com.evretec.notification.sounds;

/**
 * App-wide download switches.
 */
public final class DownloadPreferences {
	static boolean downloadAllowed = true;
	static boolean autoDownloadOn = false;

	public static boolean isDownloadAllowed() {
		return downloadAllowed;
	}

	public static boolean isAutoDownloadOn() {
		return autoDownloadOn;
	}
}
