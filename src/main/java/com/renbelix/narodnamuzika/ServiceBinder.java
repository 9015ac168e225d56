/*
 * A Binder that holds its service only weakly, so binding to it does not by itself keep the
 * service object reachable.
 */
package com.renbelix.narodnamuzika;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the player and the offline cache return from onBind; the binding screens take
 * the service from it.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	/**
	 * get() returns null once the service has been collected.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
