/*
 * Holds the service only weakly, so a client must check service.get() for null in case the service
 * has been garbage-collected.
 */
package com.mivorio.dev230101.app214419;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it gives them the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
