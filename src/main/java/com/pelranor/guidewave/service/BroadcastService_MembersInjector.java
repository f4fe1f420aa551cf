/*
 * Fills five fields of an existing BroadcastService from their providers: session, controller,
 * active tour holder, failover controller and local network manager. injectMembers fetches each
 * dependency in turn and assigns it through a static helper that writes the field directly, so
 * those fields must be visible within this package. The static helpers also let a caller set a
 * single field without building a full injector.
 */
package com.pelranor.guidewave.service;

import com.pelranor.guidewave.domain.ActiveTourHolder;
import com.pelranor.guidewave.service.localnet.FailoverController;
import com.pelranor.guidewave.service.localnet.LocalNetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BroadcastService_MembersInjector implements MembersInjector<BroadcastService> {
  private final Provider<BroadcastSession> sessionProvider;

  private final Provider<BroadcastController> controllerProvider;

  private final Provider<ActiveTourHolder> activeTourHolderProvider;

  private final Provider<FailoverController> failoverControllerProvider;

  private final Provider<LocalNetworkManager> localNetworkManagerProvider;

  // Holds providers rather than values so each injection call obtains its dependencies at that
  // moment.
  public BroadcastService_MembersInjector(Provider<BroadcastSession> sessionProvider,
      Provider<BroadcastController> controllerProvider,
      Provider<ActiveTourHolder> activeTourHolderProvider,
      Provider<FailoverController> failoverControllerProvider,
      Provider<LocalNetworkManager> localNetworkManagerProvider) {
    this.sessionProvider = sessionProvider;
    this.controllerProvider = controllerProvider;
    this.activeTourHolderProvider = activeTourHolderProvider;
    this.failoverControllerProvider = failoverControllerProvider;
    this.localNetworkManagerProvider = localNetworkManagerProvider;
  }

  public static MembersInjector<BroadcastService> create(
      Provider<BroadcastSession> sessionProvider, Provider<BroadcastController> controllerProvider,
      Provider<ActiveTourHolder> activeTourHolderProvider,
      Provider<FailoverController> failoverControllerProvider,
      Provider<LocalNetworkManager> localNetworkManagerProvider) {
    return new BroadcastService_MembersInjector(sessionProvider, controllerProvider, activeTourHolderProvider, failoverControllerProvider, localNetworkManagerProvider);
  }

  // Runs after the service object already exists, so these fields stay unset until this returns;
  // each provider's get is called once per injection.
  @Override
  public void injectMembers(BroadcastService instance) {
    // The assignments do not depend on each other; order only matters if a provider's get has side
    // effects.
    injectSession(instance, sessionProvider.get());
    injectController(instance, controllerProvider.get());
    injectActiveTourHolder(instance, activeTourHolderProvider.get());
    injectFailoverController(instance, failoverControllerProvider.get());
    injectLocalNetworkManager(instance, localNetworkManagerProvider.get());
  }

  // Writes the field directly with no null check, so a null from a provider is stored as is.
  public static void injectSession(BroadcastService instance, BroadcastSession session) {
    instance.session = session;
  }

  public static void injectController(BroadcastService instance, BroadcastController controller) {
    instance.controller = controller;
  }

  public static void injectActiveTourHolder(BroadcastService instance,
      ActiveTourHolder activeTourHolder) {
    instance.activeTourHolder = activeTourHolder;
  }

  public static void injectFailoverController(BroadcastService instance,
      FailoverController failoverController) {
    instance.failoverController = failoverController;
  }

  public static void injectLocalNetworkManager(BroadcastService instance,
      LocalNetworkManager localNetworkManager) {
    instance.localNetworkManager = localNetworkManager;
  }
}
