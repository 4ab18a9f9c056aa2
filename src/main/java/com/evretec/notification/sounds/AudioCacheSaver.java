/*
 * Saves a registered audio cache to private storage as a foreground job and broadcasts the outcome
 * locally.
 */
package com.evretec.notification.sounds;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under the intent's FILENAME to the app's private file of that name,
 * answering SAVED, ERROR, or CANCELLED when the service was destroyed before the work ran.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.evretec.notification.sounds.extra.FILENAME";

	/**
	 * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service started with startForegroundService in the foreground (API 26+).
	 */
	static void showNotification(Service service) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel with an existing id again is allowed, so every call may do it.
			service.getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
			service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs first so a service started with startForegroundService reaches the foreground
		// before any slow work.
		showNotification(this);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// Stays ERROR when no cache is registered under the filename.
		String result = "ERROR";
		if (destroyed) {
			result = "CANCELLED";
		} else if (cache != null) {
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cache.write(out);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.evretec.notification.sounds.AudioCacheSaver.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA_FILENAME, filename));
		// Drops the notification after each intent, since each one calls startForeground again.
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
