/*
 * Wraps a service in a Binder, so a client in the same process can reach the service object
 * through the binder it gets on binding.
 */
package com.dev.app.diana.hadda;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. A bound client reaches the service itself through
 * {@code ((ServiceBinder) binder).service.get()}. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * Final, so a binder always points at the service it was made for.
     */
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
