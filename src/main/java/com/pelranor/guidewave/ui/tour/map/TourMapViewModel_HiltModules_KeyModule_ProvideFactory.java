/*
 * Provides KeyModule's constant true as a Dagger Factory; create() returns one instance built
 * lazily on first use.
 */
package com.pelranor.guidewave.ui.tour.map;

import dagger.internal.Factory;

public final class TourMapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TourMapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TourMapViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * JVM class initialization builds INSTANCE once, at the first call to create().
   */
  private static final class InstanceHolder {
    private static final TourMapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TourMapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
