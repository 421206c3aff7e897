/*
 * Gives a bound client the service through a weak reference, so the binder alone does not keep the
 * service alive and get() can return null.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
