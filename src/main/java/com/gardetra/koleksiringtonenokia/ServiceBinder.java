/*
 * Hands clients a weak reference to the service, so holding the binder never keeps the service
 * alive; get() may return null.
 */
package com.gardetra.koleksiringtonenokia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: a reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
