/*
 * Produces a TourMapViewModel for Dagger from three providers. The constructor stores them, get()
 * resolves a TourRepository, LocationSource and FailoverController in that order, and newInstance
 * passes them to the view model constructor in the same order.
 */
package com.pelranor.guidewave.ui.tour.map;

import com.pelranor.guidewave.data.location.LocationSource;
import com.pelranor.guidewave.data.repo.TourRepository;
import com.pelranor.guidewave.service.localnet.FailoverController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TourMapViewModel_Factory implements Factory<TourMapViewModel> {
  /**
   * Each provider field is set once in the constructor and read on every get(); none is checked
   * here, so a null provider fails only when get() runs.
   */
  private final Provider<TourRepository> tourRepositoryProvider;

  private final Provider<LocationSource> locationSourceProvider;

  private final Provider<FailoverController> failoverControllerProvider;

  public TourMapViewModel_Factory(Provider<TourRepository> tourRepositoryProvider,
      Provider<LocationSource> locationSourceProvider,
      Provider<FailoverController> failoverControllerProvider) {
    this.tourRepositoryProvider = tourRepositoryProvider;
    this.locationSourceProvider = locationSourceProvider;
    this.failoverControllerProvider = failoverControllerProvider;
  }

  @Override
  public TourMapViewModel get() {
    // Providers are queried left to right, once per call, so each new view model receives whatever
    // instances the bindings supply at that moment.
    return newInstance(tourRepositoryProvider.get(), locationSourceProvider.get(), failoverControllerProvider.get());
  }

  public static TourMapViewModel_Factory create(Provider<TourRepository> tourRepositoryProvider,
      Provider<LocationSource> locationSourceProvider,
      Provider<FailoverController> failoverControllerProvider) {
    return new TourMapViewModel_Factory(tourRepositoryProvider, locationSourceProvider, failoverControllerProvider);
  }

  /**
   * Argument order must match the constructor; all three parameters are interface-level
   * dependencies passed through unchanged.
   */
  public static TourMapViewModel newInstance(TourRepository tourRepository,
      LocationSource locationSource, FailoverController failoverController) {
    return new TourMapViewModel(tourRepository, locationSource, failoverController);
  }
}
