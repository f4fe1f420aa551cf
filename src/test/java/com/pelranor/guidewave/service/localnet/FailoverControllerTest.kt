/*
 * Exercises FailoverController's timed moves between broadcasting through the cloud and serving
 * audio over a local hotspot. The real DefaultLocalAudioServer and
 * ConnectivityInternetHealthMonitor are used, with a hotspot and a microphone that the test
 * drives. Time moves only when advance idles the main looper for a span, so each timer is checked
 * one millisecond on either side of its boundary. The controller reports back through the two
 * callbacks given to attach; they are recorded in calls, so tests can check the order of publish
 * toggles and reconnects. attach must run before any other controller call, and tearDown always
 * detaches the controller and stops the server.
 */
package com.pelranor.guidewave.service.localnet

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.service.ConnectionState
import com.pelranor.guidewave.service.localnet.FailoverState.CLOUD_ACTIVE
import com.pelranor.guidewave.service.localnet.FailoverState.DEGRADED
import com.pelranor.guidewave.service.localnet.FailoverState.FAILBACK_PROBE
import com.pelranor.guidewave.service.localnet.FailoverState.LOCAL_ACTIVE
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The real state machine, audio server and internet monitor; the hotspot and the mic are the device's. */
@RunWith(AndroidJUnit4::class)
class FailoverControllerTest {
    class FakeHotspot(private val fail: Boolean = false) : LocalNetworkManager {
        /**
         * Starts Off, and start and stop set it directly, with no Starting stage in between.
         */
        override val state = MutableStateFlow<LocalNetworkState>(LocalNetworkState.Off)
        var starts = 0
        /**
         * Counts every attempt so the retry limit can be checked; a failing hotspot reports Failed
         * each time.
         */
        override fun start(tourId: String, serverPort: Int) {
            starts++
            state.value = if (fail) LocalNetworkState.Failed("no_channel")
            else LocalNetworkState.Active(HotspotCredentials("GW-$tourId", "pw"), serverPort, "127.0.0.1")
        }
        override fun stop() { state.value = LocalNetworkState.Off }
        // Called from the server's threads: atomic, as the real manager's, so a late count can't undo stop().
        override fun onClientCountChanged(count: Int) {
            state.update { (it as? LocalNetworkState.Active)?.copy(clientCount = count) ?: it }
        }
    }

    class FakeMic : MicCaptureLoop {
        /**
         * start sets this and stop clears it, so it also serves as the running flag.
         */
        var onFrame: ((ByteArray) -> Unit)? = null
        override fun isRunning() = onFrame != null
        override fun start(onFrame: (ByteArray) -> Unit) { this.onFrame = onFrame }
        override fun stop() { onFrame = null }
    }

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = DefaultLocalAudioServer()
    private val mic = FakeMic()
    /**
     * Logs publish=<flag> for each publish toggle and reconnect for each reconnect request, in
     * call order.
     */
    private val calls = mutableListOf<String>()
    private lateinit var hotspot: FakeHotspot
    private lateinit var fc: FailoverController

    private fun attach(hotspot: FakeHotspot = FakeHotspot()) {
        this.hotspot = hotspot
        fc = FailoverController(hotspot, server, mic, ConnectivityInternetHealthMonitor(ctx))
        // Attaches to tour-1 with callbacks that only record.
        fc.attach("tour-1", { calls += "publish=$it" }, { calls += "reconnect" })
    }

    /**
     * Runs every main-looper task due within ms, moving the scheduler's clock forward.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The system reports a validated network to the real monitor's callback. */
    private fun internetValidated() = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        .networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

    private fun assertLocalTornDown() {
        assertFalse(mic.isRunning())
        assertEquals(LocalNetworkState.Off, hotspot.state.value)
        // The local side counts as torn down only when the mic has stopped, the hotspot is Off and
        // the server has no clients.
        assertEquals(0, server.clientCount)
    }

    @After fun tearDown() { fc.detach(); server.stop() }

    @Test fun cloudDownGoesLocalThenFailsBackAfterProbeAndOverlap() {
        attach()
        // Back within the 10 s: nothing happens.
        fc.onCloudConnectionChanged(ConnectionState.DISCONNECTED)
        advance(5_000); fc.onCloudConnectionChanged(ConnectionState.LIVE)
        advance(20_000); assertEquals(CLOUD_ACTIVE, fc.state.value)
        assertEquals(emptyList<String>(), calls)
        fc.onCloudConnectionChanged(ConnectionState.DISCONNECTED)
        // The outage grace is 10 s: at 9,999 ms the state is still cloud, and at 10,000 ms it is
        // DEGRADED.
        advance(9_999); assertEquals(CLOUD_ACTIVE, fc.state.value)
        advance(1); assertEquals(DEGRADED, fc.state.value)
        // Bring-up takes a further 8 s, reaching LOCAL_ACTIVE 18,000 ms after the drop, with
        // publishing already turned off.
        advance(7_999); assertEquals(DEGRADED, fc.state.value)
        advance(1); assertEquals(LOCAL_ACTIVE, fc.state.value)
        assertEquals(listOf("publish=false"), calls)
        assertTrue(mic.isRunning())
        assertFalse(fc.isGuideInitiated.value)
        internetValidated()
        // Validated internet moves the state straight to FAILBACK_PROBE, which lasts 30 s.
        assertEquals(FAILBACK_PROBE, fc.state.value)
        advance(29_999); assertEquals(FAILBACK_PROBE, fc.state.value)
        advance(1); assertEquals(CLOUD_ACTIVE, fc.state.value)
        // Failback asks for a reconnect before it turns publishing back on.
        assertEquals(listOf("publish=false", "reconnect", "publish=true"), calls)
        // Local audio keeps running for 60 s after failback, overlapping the cloud, and is then
        // torn down.
        advance(59_999); assertTrue(mic.isRunning())
        advance(1); assertLocalTornDown()
    }

    @Test fun newOutageWithinTheOverlapKeepsItsLocalAudioAndDetachEndsIt() {
        attach()
        fc.onCloudConnectionChanged(ConnectionState.DISCONNECTED); advance(18_000)
        internetValidated(); advance(30_000); assertEquals(CLOUD_ACTIVE, fc.state.value)
        // The cloud drops again during the 60 s overlap: the new local session outlives it.
        fc.onCloudConnectionChanged(ConnectionState.DISCONNECTED); advance(18_000)
        assertEquals(LOCAL_ACTIVE, fc.state.value)
        // By now the first overlap's timer has passed, yet local audio keeps running for the new
        // outage.
        advance(60_000)
        assertTrue(mic.isRunning())
        assertTrue(hotspot.state.value is LocalNetworkState.Active)
        // The tour ends during the next overlap: everything local stops, the state watch included.
        internetValidated(); advance(30_000); assertEquals(CLOUD_ACTIVE, fc.state.value)
        fc.detach(); advance(1)
        assertLocalTornDown()
        // With no collector left on the hotspot state, detach has cancelled the watch.
        assertEquals(0, hotspot.state.subscriptionCount.value)
    }

    @Test fun manualSwitchToLocalAndBack() {
        attach()
        fc.switchToLocalModeManually()
        assertEquals(LOCAL_ACTIVE, fc.state.value)
        assertTrue(fc.isGuideInitiated.value)
        // A listener joins; the mic's frames reach it through the real server.
        val listener = LocalAudioServerTest.Listener()
        // Port 8722 is the server's LOCAL_PORT, as LocalAudioServerTest asserts.
        OkHttpClient().newWebSocket(Request.Builder().url("ws://127.0.0.1:8722/").build(), listener)
        // The welcome text shows that the server accepted the listener.
        listener.texts.poll(5, SECONDS)!!
        val end = System.currentTimeMillis() + 5_000
        // The server passes its client count to the hotspot through onClientCountChanged from its
        // own thread, so this polls for up to 5 s.
        while ((hotspot.state.value as LocalNetworkState.Active).clientCount != 1) {
            check(System.currentTimeMillis() < end); Thread.sleep(10)
        }
        mic.onFrame!!(ByteArray(640) { 3 })
        // Bytes 9 to 648 are the PCM that follows the 9-byte frame header, and they arrive
        // unchanged.
        assertArrayEquals(ByteArray(640) { 3 }, listener.frames.poll(5, SECONDS)!!.toByteArray().copyOfRange(9, 649))
        // Listeners and no internet: stay local. Internet back: the guide's choice holds until asked.
        fc.switchBackToCloud(); assertEquals(LOCAL_ACTIVE, fc.state.value)
        internetValidated(); assertEquals(LOCAL_ACTIVE, fc.state.value)
        // Once asked again with the internet back, the controller starts the probe.
        fc.switchBackToCloud(); assertEquals(FAILBACK_PROBE, fc.state.value)
        advance(30_000); assertEquals(CLOUD_ACTIVE, fc.state.value)
        advance(60_000); assertLocalTornDown()
        // Teardown closes the listener with code 1000.
        assertEquals(1000, listener.closing.get(5, SECONDS))
        // Nobody listening: back to the cloud at once.
        calls.clear()
        fc.switchToLocalModeManually(); assertEquals(LOCAL_ACTIVE, fc.state.value)
        // With no clients connected, switching back skips the probe and the overlap and tears the
        // local side down at once.
        fc.switchBackToCloud()
        assertEquals(CLOUD_ACTIVE, fc.state.value)
        assertFalse(fc.isGuideInitiated.value)
        assertEquals(listOf("publish=false", "reconnect", "publish=true"), calls)
        assertLocalTornDown()
    }

    @Test fun givesUpAfterFiveFailedBringUpsUntilCloudReturns() {
        attach(FakeHotspot(fail = true))
        fc.onCloudConnectionChanged(ConnectionState.DISCONNECTED)
        // That is 10 s of grace plus five 8 s bring-up attempts, 50 s in all, after which no more
        // attempts are made.
        advance(10_000 + 5 * 8_000)
        assertEquals(5, hotspot.starts)
        assertEquals(DEGRADED, fc.state.value)
        // While the cloud stays down, the state remains DEGRADED and nothing is retried.
        advance(120_000); assertEquals(5, hotspot.starts)
        fc.onCloudConnectionChanged(ConnectionState.LIVE)
        assertEquals(CLOUD_ACTIVE, fc.state.value)
        // The cloud's return ends the degraded state and turns publishing back on.
        assertEquals("publish=true", calls.last())
        // A manual switch that the cloud overtakes during bring-up leaves later failovers automatic.
        fc.switchToLocalModeManually(); assertEquals(DEGRADED, fc.state.value)
        fc.onCloudConnectionChanged(ConnectionState.LIVE)
        assertFalse(fc.isGuideInitiated.value)
    }
}
