/*
 * Wraps a service instance so an in-process client can cast onBind's IBinder to ServiceBinder and
 * call the service directly through getService.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.os.Binder;

/**
 * Returned from a service's onBind, so a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
