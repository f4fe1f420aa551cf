/*
 * Drives WifiLocalNetworkManager through its hotspot lifecycle by calling, by hand, the callbacks
 * it passed to WifiManager.startLocalOnlyHotspot, while Robolectric's NsdManager shadow records
 * the service advertisement. The HotspotService shadow keeps every callback and counts stop calls
 * in companion state that all its instances share, so reset clears both before each test. Each
 * test calls start, then completes or fails the recorded callback, then checks the manager's state
 * flow, the NSD registration and the stop count.
 */
package com.pelranor.guidewave.service.localnet

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.LocalOnlyHotspotCallback
import android.os.Handler
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager

/** The hotspot half is the Wi-Fi service's (no shadow for it: this one plays it); NSD is Robolectric's own. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [WifiLocalNetworkManagerTest.HotspotService::class])
class WifiLocalNetworkManagerTest {
    @Implements(WifiManager::class)
    class HotspotService : ShadowWifiManager() {
        /**
         * Only records the callback, so the manager stays in Starting until a test calls onStarted
         * or onFailed on it.
         */
        @Implementation protected fun startLocalOnlyHotspot(callback: LocalOnlyHotspotCallback, handler: Handler?) {
            callbacks += callback
        }
        @Implementation protected fun stopLocalOnlyHotspot() { stops++ }
        companion object { val callbacks = mutableListOf<LocalOnlyHotspotCallback>(); var stops = 0 }
    }

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val wifi = ctx.getSystemService(WifiManager::class.java)!!
    private val manager = WifiLocalNetworkManager(ctx)
    /**
     * For tour id "abcdef123" the manager is expected to register a service with this name and
     * type, so getRegistrationListener(advert) finds that registration.
     */
    private val advert = NsdServiceInfo().apply { serviceName = "tourguide-abcdef"; serviceType = "_tourguide._tcp" }

    /**
     * LocalOnlyHotspotReservation is an inner class of WifiManager, so it is built on the app's
     * WifiManager; its SSID and passphrase are what the Active credentials must echo.
     */
    private fun reservation() = wifi.LocalOnlyHotspotReservation(
        SoftApConfiguration.Builder().setSsid("GW-1")
            .setPassphrase("secret12", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build(),
    )

    @Before fun reset() { HotspotService.callbacks.clear(); HotspotService.stops = 0 }

    @Test fun hotspotUpAdvertisesTourCountsListenersThenStops() {
        manager.start("abcdef123")
        manager.start("abcdef123") // ignored while starting
        assertEquals(LocalNetworkState.Starting, manager.state.value)
        HotspotService.callbacks.single().onStarted(reservation())
        val active = manager.state.value as LocalNetworkState.Active
        assertEquals(HotspotCredentials("GW-1", "secret12"), active.credentials)
        assertEquals(LocalAudioServer.LOCAL_PORT, active.serverPort)
        val nsd = shadowOf(ctx.getSystemService(NsdManager::class.java))
        assertEquals(LocalAudioServer.LOCAL_PORT, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(advert))?.port)
        manager.onClientCountChanged(3)
        assertEquals(3, (manager.state.value as LocalNetworkState.Active).clientCount)
        manager.stop()
        assertEquals(LocalNetworkState.Off, manager.state.value)
        assertNull(nsd.getRegistrationListener(advert))
        assertEquals(1, HotspotService.stops)
        // A client count that arrives after stop leaves the state Off and does not bring Active
        // back.
        manager.onClientCountChanged(5)
        assertEquals(LocalNetworkState.Off, manager.state.value)
    }

    @Test fun hotspotFailureThenLateStartAfterStopIsReleased() {
        manager.start("t")
        // ERROR_NO_CHANNEL must surface as Failed with the reason "no_channel"; the restart below
        // adds a second callback, so last() picks the newest.
        HotspotService.callbacks.last().onFailed(LocalOnlyHotspotCallback.ERROR_NO_CHANNEL)
        assertEquals(LocalNetworkState.Failed("no_channel"), manager.state.value)
        manager.start("t")
        manager.stop()
        // The second start's callback fires only after stop; the late reservation must not make
        // the state Active, and exactly one stop is recorded in total.
        HotspotService.callbacks.last().onStarted(reservation())
        assertEquals(LocalNetworkState.Off, manager.state.value)
        assertEquals(1, HotspotService.stops)
    }
}
