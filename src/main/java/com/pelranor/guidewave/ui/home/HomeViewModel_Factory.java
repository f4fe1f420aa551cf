/*
 * Builds HomeViewModel from three repository providers. The constructor and create only store the
 * providers, so nothing is resolved until get runs. get then pulls an AuthRepository, a
 * TourRepository and a MeRepository, in that order, and passes them to newInstance, which calls
 * the HomeViewModel constructor.
 */
package com.pelranor.guidewave.ui.home;

import com.pelranor.guidewave.data.repo.AuthRepository;
import com.pelranor.guidewave.data.repo.MeRepository;
import com.pelranor.guidewave.data.repo.TourRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<TourRepository> tourRepositoryProvider;

  private final Provider<MeRepository> meRepositoryProvider;

  public HomeViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<TourRepository> tourRepositoryProvider, Provider<MeRepository> meRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.tourRepositoryProvider = tourRepositoryProvider;
    this.meRepositoryProvider = meRepositoryProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each get builds a new HomeViewModel and asks all three providers again, so whether
    // repositories are shared between view models depends on the providers' scope.
    return newInstance(authRepositoryProvider.get(), tourRepositoryProvider.get(), meRepositoryProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<TourRepository> tourRepositoryProvider, Provider<MeRepository> meRepositoryProvider) {
    return new HomeViewModel_Factory(authRepositoryProvider, tourRepositoryProvider, meRepositoryProvider);
  }

  /**
   * Static, so code that already holds the three repositories can build a HomeViewModel without
   * wrapping them in providers.
   */
  public static HomeViewModel newInstance(AuthRepository authRepository,
      TourRepository tourRepository, MeRepository meRepository) {
    return new HomeViewModel(authRepository, tourRepository, meRepository);
  }
}
