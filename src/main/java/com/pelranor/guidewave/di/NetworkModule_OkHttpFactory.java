/*
 * Supplies OkHttpClient instances for Dagger: each get call asks the TokenStore provider for a
 * store and hands it to NetworkModule.INSTANCE.okHttp through the static okHttp method.
 */
package com.pelranor.guidewave.di;

import com.pelranor.guidewave.data.auth.TokenStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_OkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<TokenStore> tokenStoreProvider;

  public NetworkModule_OkHttpFactory(Provider<TokenStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public OkHttpClient get() {
    // The provider is queried on every call, so whether clients share one TokenStore depends on
    // what that provider returns.
    return okHttp(tokenStoreProvider.get());
  }

  public static NetworkModule_OkHttpFactory create(Provider<TokenStore> tokenStoreProvider) {
    return new NetworkModule_OkHttpFactory(tokenStoreProvider);
  }

  public static OkHttpClient okHttp(TokenStore tokenStore) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.okHttp(tokenStore));
  }
}
