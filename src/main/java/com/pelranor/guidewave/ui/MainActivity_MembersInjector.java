/*
 * Sets MainActivity's activeTourHolder from a stored provider. injectMembers gets a holder from
 * the provider and passes it to the static injectActiveTourHolder, which assigns the field
 * directly, so that field cannot be private.
 */
package com.pelranor.guidewave.ui;

import com.pelranor.guidewave.domain.ActiveTourHolder;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ActiveTourHolder> activeTourHolderProvider;

  public MainActivity_MembersInjector(Provider<ActiveTourHolder> activeTourHolderProvider) {
    this.activeTourHolderProvider = activeTourHolderProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<ActiveTourHolder> activeTourHolderProvider) {
    return new MainActivity_MembersInjector(activeTourHolderProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The provider is asked on every injectMembers call, so whether activities share one holder
    // depends on how that provider is scoped.
    injectActiveTourHolder(instance, activeTourHolderProvider.get());
  }

  public static void injectActiveTourHolder(MainActivity instance,
      ActiveTourHolder activeTourHolder) {
    instance.activeTourHolder = activeTourHolder;
  }
}
