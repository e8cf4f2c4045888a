/*
 * Holds the service weakly, so the binder alone does not keep it alive; callers must handle
 * serviceRef.get() returning null.
 */
package com.mivorio.dev385961.app781303;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to the activities that bind it: it leads back to the service. */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
