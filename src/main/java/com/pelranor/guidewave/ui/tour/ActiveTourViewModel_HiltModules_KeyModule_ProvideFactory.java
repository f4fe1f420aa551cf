/*
 * Serves KeyModule's constant true through Dagger's Factory interface; get() boxes the result of
 * provide(), and create() hands out a single lazily built instance.
 */
package com.pelranor.guidewave.ui.tour;

import dagger.internal.Factory;

public final class ActiveTourViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ActiveTourViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ActiveTourViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is created on first access through create(), and the JVM initializes this holder
   * exactly once, even under concurrent calls.
   */
  private static final class InstanceHolder {
    private static final ActiveTourViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ActiveTourViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
