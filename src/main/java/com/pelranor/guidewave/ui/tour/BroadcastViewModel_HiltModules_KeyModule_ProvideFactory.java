/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean>, with get() delegating to the static
 * provide() and create() returning a shared instance held lazily.
 */
package com.pelranor.guidewave.ui.tour;

import dagger.internal.Factory;

public final class BroadcastViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BroadcastViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BroadcastViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is initialized once, on the first call to create(), with the JVM's
   * thread-safe class initialization.
   */
  private static final class InstanceHolder {
    private static final BroadcastViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BroadcastViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
