/*
 * Builds ConnectivityInternetHealthMonitor objects for Dagger; get reads the Android Context from
 * its provider and hands it to newInstance, which invokes the constructor.
 */
package com.pelranor.guidewave.service.localnet;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ConnectivityInternetHealthMonitor_Factory implements Factory<ConnectivityInternetHealthMonitor> {
  private final Provider<Context> contextProvider;

  public ConnectivityInternetHealthMonitor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectivityInternetHealthMonitor get() {
    // No caching here: each get call builds a separate monitor around whatever context the
    // provider returns.
    return newInstance(contextProvider.get());
  }

  public static ConnectivityInternetHealthMonitor_Factory create(
      Provider<Context> contextProvider) {
    return new ConnectivityInternetHealthMonitor_Factory(contextProvider);
  }

  public static ConnectivityInternetHealthMonitor newInstance(Context context) {
    return new ConnectivityInternetHealthMonitor(context);
  }
}
