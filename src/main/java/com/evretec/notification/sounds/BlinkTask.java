/*
 * Keeps the Runnable passed to its constructor in a final field.
 */
package com.evretec.notification.sounds;

/**
 * Holds the task that toggles a view on each blink tick.
 */
final class BlinkTask {

	private final Runnable tick;

	BlinkTask(Runnable tick) {
		this.tick = tick;
	}
}
