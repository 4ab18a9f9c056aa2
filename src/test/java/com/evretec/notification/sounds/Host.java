/*
 * Test helper that does the system's service work. It creates SoundboardService and
 * AudioCacheService, makes bindService calls return their binders, and drains queued startService
 * intents by calling onStartCommand or by running IntentServices directly. Tests call bindServices
 * first, then run after each action.
 */
package com.evretec.notification.sounds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the Android host that Robolectric leaves to the caller: it binds the app's
 * services for the activity and hands each started service its intents.
 */
final class Host {
	/**
	 * Static, so the tests and run share the same instances; bindServices replaces them for each
	 * test.
	 */
	static SoundboardService soundboard;
	static AudioCacheService cache;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the two bound services and answers the activity's bindService calls with them. */
	static void bindServices() {
		// A fresh broadcast manager, so receivers left by earlier tests hear nothing.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// buildService with create runs each service's onCreate before it is bound.
		soundboard = Robolectric.buildService(SoundboardService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Each action the activity may bind with needs its own registration with the same binder.
		for (String action : new String[] { "START", "PLAY" }) {
			register(new Intent("com.evretec.notification.sounds.soundboard.action." + action, null, app(),
					SoundboardService.class), soundboard.onBind(null));
		}
		register(new Intent(app(), AudioCacheService.class), cache.onBind(null));
	}

	private static void register(Intent intent, android.os.IBinder binder) {
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** Delivers every started service intent, in order, until none is left. */
	@SuppressWarnings("unchecked")
	static void run() throws Exception {
		// Idles first, so posted work that starts services has run.
		idle();
		Intent intent;
		// Each delivery may queue further starts, so the loop runs until the queue is empty,
		// idling after each one.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (soundboard != null && name.equals(SoundboardService.class.getName())) {
				soundboard.onStartCommand(intent, 0, 0);
			} else if (cache != null && name.equals(AudioCacheService.class.getName())) {
				// Robolectric lists the bind intent, which has no action, among the started ones.
				if (intent.getAction() != null) cache.onStartCommand(intent, 0, 0);
			} else {
				// Any other started service is taken to be an IntentService and is handled once,
				// synchronously.
				Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
				Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
			}
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, five seconds at most, for work on other threads, idling the main looper. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 500 polls of 10 ms add up to the five seconds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
