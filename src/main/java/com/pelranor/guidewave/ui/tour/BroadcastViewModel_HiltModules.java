/*
 * Registers BroadcastViewModel under its class key in two Dagger map multibindings, one binding
 * the view model as a ViewModel and one binding the constant true.
 */
package com.pelranor.guidewave.ui.tour;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BroadcastViewModel_HiltModules {
  private BroadcastViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BroadcastViewModel.class)
    public abstract ViewModel binds(BroadcastViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BroadcastViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
