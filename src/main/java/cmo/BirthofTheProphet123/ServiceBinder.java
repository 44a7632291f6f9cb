/*
 * Keeps the object given at construction; getService returns that same reference, with no copying.
 */
package cmo.BirthofTheProphet123;

import android.os.Binder;

/** Hands a service to a client bound in the same process. */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
