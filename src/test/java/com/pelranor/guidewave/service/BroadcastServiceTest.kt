/*
 * Runs BroadcastService under Robolectric with FakeSession as its session and follows each
 * command, whether from BroadcastController or from a notification action, through the service
 * into its state and its foreground notification. Commands arrive as start intents, and the main
 * looper is idled after each one so that work the service posted there has run before the
 * assertions. Connecting suspends on FakeSession.gate, which lets a test see the CONNECTING stage
 * before releasing it. The session and the active tour must be set before controller.start(), as
 * start() does; one test instead keeps the service's own session to show how a connect error
 * surfaces.
 */
package com.pelranor.guidewave.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.api.TourDto
import com.pelranor.guidewave.service.localnet.FailoverState
import com.pelranor.guidewave.service.localnet.LocalNetworkState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** LiveKit's place: the room the service connects to and publishes into. */
class FakeSession : BroadcastSession {
    /**
     * Only connect and disconnect below move this stage.
     */
    override val connection = MutableStateFlow(ConnectionState.IDLE)
    /**
     * The test pushes audio-focus codes here; the extra buffer lets tryEmit succeed from the test
     * thread without suspending.
     */
    val focus = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    /**
     * Records every setPublishing value in call order, so last() is the most recent one.
     */
    val publishing = mutableListOf<Boolean>()
    var connectedTo: Pair<String, String>? = null
    var failure: Throwable? = null
    /**
     * connect stays at CONNECTING until this completes; once completed, it also lets every later
     * connect through.
     */
    val gate = CompletableDeferred<Unit>()
    override fun focusChanges() = focus
    override suspend fun connect(url: String, token: String) {
        connectedTo = url to token
        connection.value = ConnectionState.CONNECTING
        gate.await()
        // A failure set before the gate opens is thrown after it opens, leaving the stage at
        // CONNECTING.
        failure?.let { throw it }
        connection.value = ConnectionState.LIVE
    }
    override suspend fun setPublishing(enabled: Boolean) { publishing += enabled }
    override fun disconnect() { connection.value = ConnectionState.IDLE }
}

@RunWith(AndroidJUnit4::class)
class BroadcastServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val session = FakeSession()
    private lateinit var sc: ServiceController<BroadcastService>
    /**
     * Read afresh from the running service's controller on every use.
     */
    private val state get() = sc.get().controller.state.value
    /**
     * The third and fourth arguments are the URL and token handed to connect, as
     * startGoesLiveWithTourAndNotification asserts.
     */
    private val tour = TourCreatedDto(TourDto("t-42", status = "live", joinCode = "ABC123"), "j", "wss://lk", "tok", "room")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun intent(action: String) = Intent(app, BroadcastService::class.java).setAction(action)
    /**
     * Delivers the command with flags 0 and start id 1, then drains the main looper so its effects
     * are visible.
     */
    private fun deliver(i: Intent) { sc.withIntent(i).startCommand(0, 1); idle() }
    /**
     * Returns null once the service has removed its notification.
     */
    private fun shown(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(BroadcastNotifications.NOTIFICATION_ID)
    private fun title() = shown()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun actions() = shown()!!.actions.orEmpty().map { it.title.toString() }

    /** The screen's Broadcast tap, as BroadcastController sends it, with the session replaced first. */
    private fun start(live: Boolean = true) {
        sc = Robolectric.buildService(BroadcastService::class.java).create()
        sc.get().session = session
        sc.get().activeTourHolder.set(tour)
        sc.get().controller.start()
        // controller.start() only sends a start intent; here it is taken from the shadow and
        // delivered.
        deliver(shadowOf(app).nextStartedService)
        assertEquals(ConnectionState.CONNECTING, state.connection)
        assertEquals("Connecting…", title())
        // Opening the gate lets connect reach LIVE; with live false, the caller sets a failure
        // first.
        if (live) { session.gate.complete(Unit); idle() }
    }

    @Test fun startGoesLiveWithTourAndNotification() {
        start()
        assertEquals("wss://lk" to "tok", session.connectedTo)
        assertEquals(ConnectionState.LIVE, state.connection)
        assertEquals("t-42", state.tourId)
        assertEquals(true, session.publishing.last())
        assertEquals("Broadcasting live", title())
        assertEquals(listOf("Mute", "End tour"), actions())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, sc.get().foregroundServiceType)
    }

    @Test fun localModeFromScreenAndBack() {
        start()
        sc.get().controller.toggleLocalMode()
        // Like mute, the local-mode toggle reaches the service as a started intent.
        deliver(shadowOf(app).nextStartedService)
        assertTrue(state.isGuideInitiatedLocalMode)
        assertEquals(false, session.publishing.last())
        // Robolectric's Wi-Fi service takes the hotspot request and never answers (a device would).
        assertEquals(FailoverState.LOCAL_BRINGUP, state.failover)
        assertEquals(LocalNetworkState.Starting, state.localNetwork)
        // Sending the same action straight to the service toggles back, leaving local mode and
        // publishing again.
        deliver(intent(BroadcastService.ACTION_TOGGLE_LOCAL_MODE))
        assertEquals(FailoverState.CLOUD_ACTIVE, state.failover)
        assertEquals(LocalNetworkState.Off, state.localNetwork)
        assertTrue(!state.isGuideInitiatedLocalMode && state.isPublishing)
        assertEquals(true, session.publishing.last())
    }

    @Test fun muteFromScreenAndFromNotification() {
        start()
        sc.get().controller.toggleMute()
        deliver(shadowOf(app).nextStartedService)
        assertTrue(state.isMuted && !state.isPublishing)
        assertEquals(false, session.publishing.last())
        assertEquals("Microphone muted", title())
        val unmute = shown()!!.actions.first { it.title == "Unmute" }
        // The Unmute action's PendingIntent wraps a service intent, and delivering it reaches the
        // same toggle the screen uses.
        deliver(shadowOf(unmute.actionIntent).savedIntent)
        assertTrue(!state.isMuted && state.isPublishing)
        assertEquals(true, session.publishing.last())
    }

    @Test fun audioFocusInterruptsResumesAndIsLost() {
        start()
        session.focus.tryEmit(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); idle()
        assertTrue(state.isInterrupted)
        assertEquals(false, session.publishing.last())
        assertEquals("Broadcast interrupted", title())
        assertEquals(listOf("End tour"), actions())
        session.focus.tryEmit(AudioManager.AUDIOFOCUS_GAIN); idle()
        assertTrue(state.isPublishing)
        assertEquals(true, session.publishing.last())
        session.focus.tryEmit(AudioManager.AUDIOFOCUS_LOSS); idle()
        // A permanent loss replaces the transient interruption flag instead of adding to it.
        assertTrue(state.isFocusLost && !state.isInterrupted)
        assertEquals(false, session.publishing.last())
        assertEquals("Audio taken by another app", title())
    }

    @Test fun connectFailureShowsErrorMessage() {
        start(live = false)
        // Set while connect is still held, so it is thrown as soon as the gate opens.
        session.failure = UnsatisfiedLinkError("no jingle_peerconnection_so")
        session.gate.complete(Unit); idle()
        // The throwable's message becomes errorMessage and the stage falls to DISCONNECTED.
        assertEquals("no jingle_peerconnection_so", state.errorMessage)
        assertEquals(ConnectionState.DISCONNECTED, state.connection)
    }

    @Test fun realLiveKitSessionCannotConnectHereAndSurfacesError() {
        // No session is injected here, so the service connects with its own.
        sc = Robolectric.buildService(BroadcastService::class.java, intent(BroadcastService.ACTION_START)).create()
        sc.get().activeTourHolder.set(tour)
        sc.startCommand(0, 1); idle()
        // LiveKit's WebRTC is an Android-only native library.
        assertTrue(state.errorMessage!!, state.errorMessage!!.contains("lkjingle_peerconnection_so"))
        assertEquals(ConnectionState.DISCONNECTED, state.connection)
    }

    @Test fun stopReturnsToIdleAndRemovesNotification() {
        start()
        deliver(intent(BroadcastService.ACTION_STOP))
        // Stopping resets the state to its defaults, disconnects the session, removes the
        // notification and has the service stop itself.
        assertEquals(BroadcastState(), state)
        assertEquals(ConnectionState.IDLE, session.connection.value)
        assertNull(shown())
        assertTrue(shadowOf(sc.get()).isStoppedBySelf)
    }
}
