/*
 * Adds ActiveTourViewModel to two Dagger map multibindings under its class key: BindsModule maps
 * the key to the view model itself as a ViewModel, and KeyModule maps the same key to true.
 */
package com.pelranor.guidewave.ui.tour;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ActiveTourViewModel_HiltModules {
  private ActiveTourViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ActiveTourViewModel.class)
    public abstract ViewModel binds(ActiveTourViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ActiveTourViewModel.class)
    public static boolean provide() {
      // The value never varies, so the map entry for this key is always true.
      return true;
    }
  }
}
