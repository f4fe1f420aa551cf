/*
 * Creates DefaultLocalAudioServer objects for Dagger; the server needs no dependencies, so get
 * simply calls the no-argument constructor through newInstance.
 */
package com.pelranor.guidewave.service.localnet;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DefaultLocalAudioServer_Factory implements Factory<DefaultLocalAudioServer> {
  @Override
  public DefaultLocalAudioServer get() {
    return newInstance();
  }

  // Returns the same factory object on every call, since it carries no state.
  public static DefaultLocalAudioServer_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DefaultLocalAudioServer newInstance() {
    return new DefaultLocalAudioServer();
  }

  private static final class InstanceHolder {
    private static final DefaultLocalAudioServer_Factory INSTANCE = new DefaultLocalAudioServer_Factory();
  }
}
