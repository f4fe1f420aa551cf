/*
 * Builds WifiLocalNetworkManager objects for Dagger: get obtains an Android Context from its
 * provider and passes it through newInstance to the constructor.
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
public final class WifiLocalNetworkManager_Factory implements Factory<WifiLocalNetworkManager> {
  private final Provider<Context> contextProvider;

  public WifiLocalNetworkManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WifiLocalNetworkManager get() {
    // Every call yields a new manager, and the context is fetched from the provider each time
    // rather than held by the factory.
    return newInstance(contextProvider.get());
  }

  public static WifiLocalNetworkManager_Factory create(Provider<Context> contextProvider) {
    return new WifiLocalNetworkManager_Factory(contextProvider);
  }

  public static WifiLocalNetworkManager newInstance(Context context) {
    return new WifiLocalNetworkManager(context);
  }
}
