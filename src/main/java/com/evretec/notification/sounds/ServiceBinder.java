/*
 * Holds the service only weakly, so the binder does not keep it alive; serviceReference.get()
 * returns null once the service is collected.
 */
package com.evretec.notification.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients read the service from it.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
