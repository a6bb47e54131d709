/*
 * Binder exposing its service through a weak reference, so holders of the binder don't keep the
 * service reachable.
 */
package com.obbevik.edsheeran;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {

  public final WeakReference<T> service;

  public ServiceBinder(T service) {
    this.service = new WeakReference<>(service);
  }
}
