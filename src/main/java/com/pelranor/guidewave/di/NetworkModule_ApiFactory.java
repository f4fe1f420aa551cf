/*
 * Supplies GuideWaveApi instances for Dagger: get pulls a fresh Retrofit from the held provider
 * and passes it through the static api method to NetworkModule.INSTANCE.api.
 */
package com.pelranor.guidewave.di;

import com.pelranor.guidewave.data.api.GuideWaveApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_ApiFactory implements Factory<GuideWaveApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public GuideWaveApi get() {
    return api(retrofitProvider.get());
  }

  public static NetworkModule_ApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ApiFactory(retrofitProvider);
  }

  public static GuideWaveApi api(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module method returns null, so neither get nor this
    // method ever hands back null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.api(retrofit));
  }
}
