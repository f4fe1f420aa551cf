/*
 * Tells Hilt which concrete class to inject for each interface in the repository, location,
 * local-network and broadcast layers. Each @Binds maps exactly one implementation to its interface
 * inside SingletonComponent. Because every binding is @Singleton, all injections of one interface
 * across the app share a single instance for the application's lifetime. The implementation
 * classes must themselves be injectable, and Hilt checks this when the code is built.
 */
package com.pelranor.guidewave.di

import com.pelranor.guidewave.data.location.FusedLocationSource
import com.pelranor.guidewave.data.location.LocationSource
import com.pelranor.guidewave.data.repo.AuthRepository
import com.pelranor.guidewave.data.repo.CompanyRepository
import com.pelranor.guidewave.data.repo.DefaultAuthRepository
import com.pelranor.guidewave.data.repo.DefaultCompanyRepository
import com.pelranor.guidewave.data.repo.DefaultMeRepository
import com.pelranor.guidewave.data.repo.DefaultTourRepository
import com.pelranor.guidewave.data.repo.MeRepository
import com.pelranor.guidewave.data.repo.TourRepository
import com.pelranor.guidewave.service.BroadcastSession
import com.pelranor.guidewave.service.LiveKitBroadcastSession
import com.pelranor.guidewave.service.localnet.AudioRecordMicCaptureLoop
import com.pelranor.guidewave.service.localnet.ConnectivityInternetHealthMonitor
import com.pelranor.guidewave.service.localnet.DefaultLocalAudioServer
import com.pelranor.guidewave.service.localnet.InternetHealthMonitor
import com.pelranor.guidewave.service.localnet.LocalAudioServer
import com.pelranor.guidewave.service.localnet.LocalNetworkManager
import com.pelranor.guidewave.service.localnet.MicCaptureLoop
import com.pelranor.guidewave.service.localnet.WifiLocalNetworkManager
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Связывает интерфейсы с их реализациями. */
@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {
    @Binds @Singleton
    abstract fun tourRepository(impl: DefaultTourRepository): TourRepository

    @Binds @Singleton
    abstract fun meRepository(impl: DefaultMeRepository): MeRepository

    @Binds @Singleton
    abstract fun authRepository(impl: DefaultAuthRepository): AuthRepository

    @Binds @Singleton
    abstract fun companyRepository(impl: DefaultCompanyRepository): CompanyRepository

    /**
     * The local-network group binds the Wi-Fi manager, the connectivity-based internet health
     * monitor, the local audio server and the AudioRecord-based mic capture loop. Consumers depend
     * only on these interfaces.
     */
    @Binds @Singleton
    abstract fun localNetworkManager(impl: WifiLocalNetworkManager): LocalNetworkManager

    @Binds @Singleton
    abstract fun internetHealthMonitor(impl: ConnectivityInternetHealthMonitor): InternetHealthMonitor

    @Binds @Singleton
    abstract fun localAudioServer(impl: DefaultLocalAudioServer): LocalAudioServer

    @Binds @Singleton
    abstract fun micCaptureLoop(impl: AudioRecordMicCaptureLoop): MicCaptureLoop

    @Binds @Singleton
    abstract fun locationSource(impl: FusedLocationSource): LocationSource

    /**
     * Code that injects BroadcastSession gets the LiveKit implementation, and every holder shares
     * one session object.
     */
    @Binds @Singleton
    abstract fun broadcastSession(impl: LiveKitBroadcastSession): BroadcastSession
}
