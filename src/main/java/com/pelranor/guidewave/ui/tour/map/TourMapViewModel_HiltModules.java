/*
 * Places TourMapViewModel in two Dagger map multibindings keyed by its class: BindsModule maps it
 * to itself as a ViewModel, and KeyModule maps the same key to true.
 */
package com.pelranor.guidewave.ui.tour.map;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TourMapViewModel_HiltModules {
  private TourMapViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TourMapViewModel.class)
    public abstract ViewModel binds(TourMapViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TourMapViewModel.class)
    public static boolean provide() {
      // This is a constant, so the only thing the entry records is the key's presence.
      return true;
    }
  }
}
