/*
 * Loads a saved audio cache from private storage, registers it, then tells local listeners how it
 * went.
 */
package com.evretec.notification.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by FILENAME into a new cache registered under that name, and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_MERGE_AND_DELETE = "com.evretec.notification.sounds.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try (InputStream in = openFileInput(filename)) {
			// Default size and no eviction listener; a file holding more items than that size
			// loses its oldest ones while reading, and their files are deleted.
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			cache.read(in);
			AudioCacheService.registerCache(filename, cache);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// Sent on every outcome, e.g. an action ending in .LOADED, with the filename and the
		// MERGE_AND_DELETE flag (false when absent) echoed for the receiver.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evretec.notification.sounds.AudioCacheLoader.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
