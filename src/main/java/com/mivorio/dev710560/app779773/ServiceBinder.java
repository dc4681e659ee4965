package com.mivorio.dev710560.app779773;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned from onBind so that a client in the same process can reach the service itself. The
 * reference is weak, so a binder the system still holds does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
