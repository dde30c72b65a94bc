package com.elrizo.TigerShroffSongs;

import android.os.Binder;

/**
 * Hands a bound client the service itself; only for clients in this process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
