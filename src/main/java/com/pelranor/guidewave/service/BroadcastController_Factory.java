/*
 * Builds BroadcastController objects for Dagger from an Android Context supplied by a provider;
 * get fetches the context and delegates to newInstance, which calls the constructor.
 */
package com.pelranor.guidewave.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BroadcastController_Factory implements Factory<BroadcastController> {
  private final Provider<Context> contextProvider;

  public BroadcastController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BroadcastController get() {
    // Each get call creates a new controller and a fresh context lookup; this factory itself
    // caches nothing.
    return newInstance(contextProvider.get());
  }

  public static BroadcastController_Factory create(Provider<Context> contextProvider) {
    return new BroadcastController_Factory(contextProvider);
  }

  public static BroadcastController newInstance(Context context) {
    return new BroadcastController(context);
  }
}
