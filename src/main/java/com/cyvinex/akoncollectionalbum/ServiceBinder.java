package com.cyvinex.akoncollectionalbum;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, so that a bound client in the same process can
 * reach the service itself.
 *
 * @param <T> The service's class
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * The client receives the service object itself, which works only when client and service
	 * share a process.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	/**
	 * @return The service that created this binder
	 */
	public T getService() {
		return service;
	}
}
