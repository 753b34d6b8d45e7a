package com.ixdelix.lagudangdutlawas.brkhy;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Set once at construction; every bound client gets this same object.
	 */
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
