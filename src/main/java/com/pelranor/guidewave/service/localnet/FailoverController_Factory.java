/*
 * Builds FailoverController objects for Dagger from four collaborators: a local network manager, a
 * local audio server, a mic capture loop and an internet health monitor. Each get call pulls one
 * instance from each provider and passes them, in that order, to newInstance, which forwards them
 * to the constructor. The providers are typed by LocalAudioServer, MicCaptureLoop and
 * InternetHealthMonitor rather than by a concrete class, so the object each yields depends on how
 * the component binds those types.
 */
package com.pelranor.guidewave.service.localnet;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FailoverController_Factory implements Factory<FailoverController> {
  // Providers are stored unresolved, so creating the factory constructs none of the collaborators.
  private final Provider<LocalNetworkManager> localNetworkManagerProvider;

  private final Provider<LocalAudioServer> localAudioServerProvider;

  private final Provider<MicCaptureLoop> micCaptureLoopProvider;

  private final Provider<InternetHealthMonitor> internetHealthMonitorProvider;

  public FailoverController_Factory(Provider<LocalNetworkManager> localNetworkManagerProvider,
      Provider<LocalAudioServer> localAudioServerProvider,
      Provider<MicCaptureLoop> micCaptureLoopProvider,
      Provider<InternetHealthMonitor> internetHealthMonitorProvider) {
    this.localNetworkManagerProvider = localNetworkManagerProvider;
    this.localAudioServerProvider = localAudioServerProvider;
    this.micCaptureLoopProvider = micCaptureLoopProvider;
    this.internetHealthMonitorProvider = internetHealthMonitorProvider;
  }

  @Override
  public FailoverController get() {
    // Argument order must match the constructor's parameter order; Java evaluates the arguments
    // left to right, so the four provider get calls run in that sequence.
    return newInstance(localNetworkManagerProvider.get(), localAudioServerProvider.get(), micCaptureLoopProvider.get(), internetHealthMonitorProvider.get());
  }

  public static FailoverController_Factory create(
      Provider<LocalNetworkManager> localNetworkManagerProvider,
      Provider<LocalAudioServer> localAudioServerProvider,
      Provider<MicCaptureLoop> micCaptureLoopProvider,
      Provider<InternetHealthMonitor> internetHealthMonitorProvider) {
    return new FailoverController_Factory(localNetworkManagerProvider, localAudioServerProvider, micCaptureLoopProvider, internetHealthMonitorProvider);
  }

  public static FailoverController newInstance(LocalNetworkManager localNetworkManager,
      LocalAudioServer localAudioServer, MicCaptureLoop micCaptureLoop,
      InternetHealthMonitor internetHealthMonitor) {
    return new FailoverController(localNetworkManager, localAudioServer, micCaptureLoop, internetHealthMonitor);
  }
}
