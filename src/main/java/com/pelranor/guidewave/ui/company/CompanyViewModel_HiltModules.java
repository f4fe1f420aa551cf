/*
 * Puts CompanyViewModel into a ViewModel map and a boolean map, both keyed by its class through
 * LazyClassKey. BindsModule supplies the instance entry, and KeyModule supplies a constant true.
 */
package com.pelranor.guidewave.ui.company;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CompanyViewModel_HiltModules {
  private CompanyViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CompanyViewModel.class)
    public abstract ViewModel binds(CompanyViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true, so presence of the key is what this entry carries.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CompanyViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
