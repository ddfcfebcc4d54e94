/*
 * Wraps a service in a Binder so that a client bound in the same process can reach it through
 * serviceReference.get().
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client the service it came from. The reference is weak, so a
 * client holding the binder does not keep a destroyed service alive; get() may return null.
 */
public class ServiceBinderWrapper<T> extends Binder {
    /**
     * Set once in the constructor; only the referent can be cleared.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinderWrapper(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
