/*
 * Builds ReportsViewModel from one MeRepository provider. get resolves the provider and passes the
 * repository to newInstance, which calls the constructor.
 */
package com.pelranor.guidewave.ui.reports;

import com.pelranor.guidewave.data.repo.MeRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReportsViewModel_Factory implements Factory<ReportsViewModel> {
  private final Provider<MeRepository> meProvider;

  public ReportsViewModel_Factory(Provider<MeRepository> meProvider) {
    this.meProvider = meProvider;
  }

  @Override
  public ReportsViewModel get() {
    // A fresh ReportsViewModel comes back on each call, and the provider is asked each time.
    return newInstance(meProvider.get());
  }

  public static ReportsViewModel_Factory create(Provider<MeRepository> meProvider) {
    return new ReportsViewModel_Factory(meProvider);
  }

  public static ReportsViewModel newInstance(MeRepository me) {
    return new ReportsViewModel(me);
  }
}
