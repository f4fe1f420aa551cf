/*
 * Builds AudioRecordMicCaptureLoop objects for Dagger, taking the Android Context from a provider
 * at the moment get is called and passing it to the constructor through newInstance.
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
public final class AudioRecordMicCaptureLoop_Factory implements Factory<AudioRecordMicCaptureLoop> {
  private final Provider<Context> contextProvider;

  public AudioRecordMicCaptureLoop_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioRecordMicCaptureLoop get() {
    return newInstance(contextProvider.get());
  }

  public static AudioRecordMicCaptureLoop_Factory create(Provider<Context> contextProvider) {
    return new AudioRecordMicCaptureLoop_Factory(contextProvider);
  }

  // Being static, this lets code that already holds a Context create a loop without any factory or
  // provider.
  public static AudioRecordMicCaptureLoop newInstance(Context context) {
    return new AudioRecordMicCaptureLoop(context);
  }
}
