/*
 * Creates a new ActiveTourViewModel for Dagger each time get() is called, taking a TourRepository
 * from the injected provider and handing it to the constructor through newInstance.
 */
package com.pelranor.guidewave.ui.tour;

import com.pelranor.guidewave.data.repo.TourRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActiveTourViewModel_Factory implements Factory<ActiveTourViewModel> {
  private final Provider<TourRepository> tourRepositoryProvider;

  public ActiveTourViewModel_Factory(Provider<TourRepository> tourRepositoryProvider) {
    this.tourRepositoryProvider = tourRepositoryProvider;
  }

  @Override
  public ActiveTourViewModel get() {
    return newInstance(tourRepositoryProvider.get());
  }

  public static ActiveTourViewModel_Factory create(
      Provider<TourRepository> tourRepositoryProvider) {
    return new ActiveTourViewModel_Factory(tourRepositoryProvider);
  }

  /**
   * This static entry point skips the provider, so a caller that already holds a TourRepository
   * can build the view model directly.
   */
  public static ActiveTourViewModel newInstance(TourRepository tourRepository) {
    return new ActiveTourViewModel(tourRepository);
  }
}
