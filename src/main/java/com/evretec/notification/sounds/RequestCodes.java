/*
 * A counter that starts at zero, so incrementAndGet gives 1, 2, 3 and so on across threads. Codes
 * are unique only within one process run.
 */
package com.evretec.notification.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents.
 */
public class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	/**
	 * @return a code not returned before.
	 */
	public static int nextRequestCode() {
		return lastCode.incrementAndGet();
	}
}
