/*
 * Carries a service reference; a caller casts the IBinder from onBind back to this type and calls
 * getService.
 */
package ixrilin.unnikrishnan.songs;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands back the service itself.
 */
public class LocalServiceBinder<T> extends Binder {
    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
