/*
 * Runs a local-only Wi-Fi hotspot for the guide, advertises the tour over DNS-SD, and reports
 * progress through one state flow. start() moves Off or Failed to Starting and asks the system for
 * a hotspot. The asynchronous callback then reads the credentials, registers the service and
 * publishes Active with the guide's IPv4 address. stop() unregisters the service, closes the
 * reservation and returns to Off. Both callbacks act only while the state is still Starting, so a
 * stop() that lands first wins; server client counts only patch an Active state.
 */
package com.pelranor.guidewave.service.localnet

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.Inet4Address
import java.net.NetworkInterface
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Production [LocalNetworkManager] that stands up an Android local-only hotspot
 * (`WifiManager.startLocalOnlyHotspot()`) and advertises the tour over mDNS so
 * nearby listeners can join and discover the guide.
 */
@Singleton
class WifiLocalNetworkManager @Inject constructor(
    @ApplicationContext private val context: Context,
) : LocalNetworkManager {

    /**
     * The callbacks read this as well as write it, to tell whether their start is still current.
     */
    private val _state = MutableStateFlow<LocalNetworkState>(LocalNetworkState.Off)
    override val state: StateFlow<LocalNetworkState> = _state.asStateFlow()

    private val wifiManager: WifiManager by lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }
    private val nsdManager: NsdManager by lazy {
        context.getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    /**
     * Held from onStarted until stop() closes it, which keeps the hotspot up.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    /**
     * Kept so stop() can unregister with the same listener instance passed to registerService.
     */
    private var nsdListener: NsdManager.RegistrationListener? = null

    @Suppress("MissingPermission")
    override fun start(tourId: String, serverPort: Int) {
        val current = _state.value
        // Calling start() while Starting or Active does nothing, so a new tourId or port is
        // ignored until stop(). Failed allows a retry.
        if (current !is LocalNetworkState.Off && current !is LocalNetworkState.Failed) return
        _state.value = LocalNetworkState.Starting
        try {
            // With a null handler, the callbacks arrive on the main thread.
            wifiManager.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                    // A stop() may have raced ahead; if it has, release and ignore.
                    if (_state.value !is LocalNetworkState.Starting) {
                        res.close()
                        return
                    }
                    reservation = res
                    val credentials = readCredentials(res)
                    if (credentials == null) {
                        // Releases the reservation just stored; Failed comes after, since stop()
                        // sets Off.
                        stop()
                        _state.value = LocalNetworkState.Failed(errorReason = null)
                        return
                    }
                    advertise(tourId, serverPort)
                    _state.value = LocalNetworkState.Active(
                        credentials = credentials,
                        serverPort = serverPort,
                        guideAddress = findHotspotAddress(),
                    )
                }

                override fun onFailed(reason: Int) {
                    // A failure that arrives after stop() or another outcome is dropped, leaving
                    // that state in place.
                    if (_state.value !is LocalNetworkState.Starting) return
                    reservation = null
                    _state.value = LocalNetworkState.Failed(hotspotFailureReason(reason))
                }
            }, null)
        } catch (e: Exception) {
            // Report the failure by exception type.
            reservation = null
            // For example, a SecurityException thrown here sets errorReason to
            // "SecurityException".
            _state.value = LocalNetworkState.Failed(e.javaClass.simpleName)
        }
    }

    override fun stop() {
        // Any throw from unregistering is swallowed, so the reservation below is still closed and
        // the state still reaches Off.
        nsdListener?.let { listener ->
            runCatching { nsdManager.unregisterService(listener) }
        }
        nsdListener = null
        reservation?.close()
        reservation = null
        // This holds on every path, even when nothing was started.
        _state.value = LocalNetworkState.Off
    }

    override fun onClientCountChanged(count: Int) {
        // Counts that arrive outside Active are dropped, not kept for later. They come from the
        // server's threads, so the update is atomic and can't bring back an Active that stop() ended.
        _state.update { (it as? LocalNetworkState.Active)?.copy(clientCount = count) ?: it }
    }

    private fun advertise(tourId: String, serverPort: Int) {
        val info = NsdServiceInfo().apply {
            serviceName = LocalAudioServer.instanceName(tourId)
            serviceType = LocalAudioServer.NSD_SERVICE_TYPE
            port = serverPort
        }
        // Every callback does nothing, so Active is published without waiting for the registration
        // result.
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
        }
        nsdListener = listener
        nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    private fun readCredentials(
        reservation: WifiManager.LocalOnlyHotspotReservation,
    ): HotspotCredentials? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val config = reservation.softApConfiguration
            val ssid = config.ssid ?: return null
            val passphrase = config.passphrase ?: return null
            HotspotCredentials(ssid, passphrase)
        } else {
            @Suppress("DEPRECATION")
            val config = reservation.wifiConfiguration ?: return null
            val ssid = config.SSID ?: return null
            val passphrase = config.preSharedKey ?: return null
            HotspotCredentials(ssid, passphrase)
        }

    /** First private IPv4 address of an up, non-loopback interface, or null. */
    private fun findHotspotAddress(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { !it.isLoopback && it.isUp }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .map { it.hostAddress }
            .firstOrNull { it != null && (it.startsWith("192.168.") || it.startsWith("10.")) }
    }.getOrNull()

    /**
     * Turns the callback's error code into a short label for Failed; for example, an unlisted code
     * 7 becomes "unknown_7".
     */
    private fun hotspotFailureReason(reason: Int): String = when (reason) {
        WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL -> "no_channel"
        WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC -> "generic"
        WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE -> "incompatible_mode"
        WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED -> "tethering_disallowed"
        else -> "unknown_$reason"
    }
}
