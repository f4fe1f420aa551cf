/*
 * Builds LiveKitBroadcastSession objects for Dagger from a provided Android Context; get pulls the
 * context each time and passes it to newInstance, which calls the constructor.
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
public final class LiveKitBroadcastSession_Factory implements Factory<LiveKitBroadcastSession> {
  private final Provider<Context> contextProvider;

  public LiveKitBroadcastSession_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LiveKitBroadcastSession get() {
    return newInstance(contextProvider.get());
  }

  // create only wraps the given provider; nothing is fetched until get is called.
  public static LiveKitBroadcastSession_Factory create(Provider<Context> contextProvider) {
    return new LiveKitBroadcastSession_Factory(contextProvider);
  }

  public static LiveKitBroadcastSession newInstance(Context context) {
    return new LiveKitBroadcastSession(context);
  }
}
