/*
 * Callback for reporting a cache item's state after each change.
 */
package com.evretec.notification.sounds;

/**
 * Told of every state change of a cache item; filePath is the item's key.
 */
public interface StatusListener {
	void onStatusChanged(String filePath, CacheItem.CacheState state);
}
