/*
 * Gives clients bound in the same process a weak link to the service that returned this binder.
 */
package com.soldetro.myheartwillgoon;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a service's onBind. Clients in the same process take the service instance
 * from serviceRef; the weak reference keeps a destroyed service from being held by its clients.
 */
public class ServiceBinder<S extends Service> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check the result for
     * null.
     */
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
