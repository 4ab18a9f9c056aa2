/*
 * Per-uri record of download state, local path and progress. An item starts in NONE with an empty
 * path and zero progress, and callers update its public fields directly.
 */
package com.evretec.notification.sounds;

/**
 * What the audio cache keeps for one uri.
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Every empty() call returns this one instance, so its public fields are shared by all
	 * callers.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	/** True when the file at path holds the complete download. */
	public boolean downloaded;
	/** The key (uri) the item is kept under. */
	public String filename;
	public CacheState state = CacheState.NONE;
	public String path = "";
	public int progress;

	CacheItem(String filename) {
		this.filename = filename;
	}

	/** The shared item returned for uris that are not in a cache. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
