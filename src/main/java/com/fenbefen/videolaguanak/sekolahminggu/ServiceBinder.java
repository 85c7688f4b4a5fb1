/*
 * Holds the service for the binder's lifetime; getService returns that same object on every call,
 * typed as T, so clients need no cast.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.os.Binder;

/**
 * Binder of a local service: a client that binds the service gets the service itself from it.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;
	
	public ServiceBinder(T service) {
		super();
		this.service = service;
	}
	
	public T getService() {
		return service;
	}
}
