/*
 * Builds a SubscriptionViewModel for Dagger by pulling a MeRepository from the stored provider on
 * each get() and passing it to the constructor through newInstance.
 */
package com.pelranor.guidewave.ui.subscription;

import com.pelranor.guidewave.data.repo.MeRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubscriptionViewModel_Factory implements Factory<SubscriptionViewModel> {
  private final Provider<MeRepository> meProvider;

  public SubscriptionViewModel_Factory(Provider<MeRepository> meProvider) {
    this.meProvider = meProvider;
  }

  @Override
  public SubscriptionViewModel get() {
    // The repository is fetched again on every call, so whether view models share one instance
    // depends on how the provider is bound.
    return newInstance(meProvider.get());
  }

  public static SubscriptionViewModel_Factory create(Provider<MeRepository> meProvider) {
    return new SubscriptionViewModel_Factory(meProvider);
  }

  public static SubscriptionViewModel newInstance(MeRepository me) {
    return new SubscriptionViewModel(me);
  }
}
