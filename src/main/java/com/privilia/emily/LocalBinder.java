package com.privilia.emily;

import android.os.Binder;

/**
 * Hands a service in this process to the client that binds to it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
