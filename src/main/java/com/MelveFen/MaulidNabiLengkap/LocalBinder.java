/*
 * Lets clients in the same process reach a bound service; because the reference is weak, get()
 * returns null once the service is collected.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service bound in the same process: serviceRef gives the service back.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        this.serviceRef = new WeakReference<T>(service);
    }
}
