/*
 * Creates ProfileViewModel from an AuthRepository provider and a MeRepository provider. The
 * constructor and create just keep both providers. get resolves them, auth first then me, and
 * newInstance passes the two repositories to the ProfileViewModel constructor.
 */
package com.pelranor.guidewave.ui.profile;

import com.pelranor.guidewave.data.repo.AuthRepository;
import com.pelranor.guidewave.data.repo.MeRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<MeRepository> meProvider;

  public ProfileViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<MeRepository> meProvider) {
    this.authProvider = authProvider;
    this.meProvider = meProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Every get call makes a new ProfileViewModel and queries both providers again rather than
    // reusing earlier results.
    return newInstance(authProvider.get(), meProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<MeRepository> meProvider) {
    return new ProfileViewModel_Factory(authProvider, meProvider);
  }

  public static ProfileViewModel newInstance(AuthRepository auth, MeRepository me) {
    return new ProfileViewModel(auth, me);
  }
}
