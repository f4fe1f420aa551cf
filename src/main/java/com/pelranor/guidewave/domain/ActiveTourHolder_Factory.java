/*
 * Creates ActiveTourHolder objects for Dagger with no dependencies; get returns a new holder on
 * each call, while create hands back one shared factory.
 */
package com.pelranor.guidewave.domain;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ActiveTourHolder_Factory implements Factory<ActiveTourHolder> {
  @Override
  public ActiveTourHolder get() {
    return newInstance();
  }

  public static ActiveTourHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ActiveTourHolder newInstance() {
    return new ActiveTourHolder();
  }

  // The nested holder class delays building the shared factory until create first runs.
  private static final class InstanceHolder {
    private static final ActiveTourHolder_Factory INSTANCE = new ActiveTourHolder_Factory();
  }
}
