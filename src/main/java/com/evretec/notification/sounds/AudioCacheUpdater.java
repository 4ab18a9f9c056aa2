/*
 * Applies a finished download to a named cache, loading it from disk when it is not registered,
 * and writes it back. The outcome is broadcast locally with all the request's extras.
 */
package com.evretec.notification.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a download finished in a cache other than the service's current one, and saves that cache.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.evretec.notification.sounds.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Marks KEY downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (the registered one, else
	 * the one in its file, else a new one), saves it to that file and answers SAVED or ERROR with the
	 * intent's extras.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.showNotification(this);
		// Other actions are ignored, but the foreground notification is still removed below.
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.evretec.notification.sounds.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.evretec.notification.sounds.extra.KEY");
			String result = "ERROR";
			try {
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					// Only a missing file is tolerated; any other read failure, or an unknown
					// state in the file, ends in ERROR before anything is written.
					try (InputStream in = openFileInput(filename)) {
						cache.read(in);
					} catch (FileNotFoundException e) {
						// Nothing saved yet: start from the new cache.
					}
				}
				// Path and flag are set before the state, so a status listener on a registered
				// cache sees a complete record.
				cache.setPath(key, intent.getStringExtra("com.evretec.notification.sounds.extra.PATH"));
				cache.setFlag(key, true);
				cache.setState(key, CacheItem.CacheState.DOWNLOADED);
				// A cache read from disk here is saved but never registered.
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					cache.write(out);
				}
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evretec.notification.sounds.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
		}
		stopForeground(true);
	}
}
