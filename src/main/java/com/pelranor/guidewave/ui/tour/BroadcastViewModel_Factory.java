/*
 * Supplies BroadcastViewModel instances to Dagger: the constructor stores a BroadcastController
 * provider, and each get() resolves a controller and builds a new view model from it through
 * newInstance.
 */
package com.pelranor.guidewave.ui.tour;

import com.pelranor.guidewave.service.BroadcastController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BroadcastViewModel_Factory implements Factory<BroadcastViewModel> {
  private final Provider<BroadcastController> controllerProvider;

  public BroadcastViewModel_Factory(Provider<BroadcastController> controllerProvider) {
    this.controllerProvider = controllerProvider;
  }

  @Override
  public BroadcastViewModel get() {
    // The controller is resolved on every call rather than stored, so the provider binding decides
    // whether view models share one controller.
    return newInstance(controllerProvider.get());
  }

  public static BroadcastViewModel_Factory create(
      Provider<BroadcastController> controllerProvider) {
    return new BroadcastViewModel_Factory(controllerProvider);
  }

  public static BroadcastViewModel newInstance(BroadcastController controller) {
    return new BroadcastViewModel(controller);
  }
}
