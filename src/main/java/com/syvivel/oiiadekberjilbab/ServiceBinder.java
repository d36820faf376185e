package com.syvivel.oiiadekberjilbab;

import android.os.Binder;

/**
 * Binder of a local service: hands the service itself to a bound client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
