package com.brilaRia.donbigg;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind: it hands the service to a bound client.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
