/*
 * Adds ReportsViewModel to two maps keyed by its class through LazyClassKey. BindsModule maps that
 * key to the built instance as a ViewModel, and KeyModule maps the same key to true.
 */
package com.pelranor.guidewave.ui.reports;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReportsViewModel_HiltModules {
  private ReportsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReportsViewModel.class)
    public abstract ViewModel binds(ReportsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReportsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
