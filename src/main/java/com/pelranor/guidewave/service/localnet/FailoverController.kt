package com.pelranor.guidewave.service.localnet

import com.pelranor.guidewave.service.ConnectionState
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Goal: Ensure audio never dies silently when cloud connection fails — automatically switch to local 
 * microphone broadcast to nearby speakers, and switch back when cloud returns, all without user intervention 
 * during critical moments.
 *
 * The orchestrator for the fallback. It listens to cloud signals (connection lost, internet lost or validated,
 * connection live again) and drives the state machine, actually starting/stopping local servers.
 *
 * Timing rules:
 * 1. Local started manually (Guide pressed button)? → Go local immediately
 * 2. Cloud disconnected for 10 seconds? → DEGRADED, then go local after another 8 seconds
 * 3. Internet validated while local is active? → Confirm for 30 seconds, then switch back to cloud,
 *    keeping local running for another 60 seconds of overlap
 * 4. Cloud back before local served anyone? → Return to cloud straight away
 */
@Singleton
class FailoverController @Inject constructor(
    private val localNetworkManager:  LocalNetworkManager,
    private val localAudioServer: LocalAudioServer,
    private val micCaptureLoop: MicCaptureLoop,
    private val internetHealthMonitor: InternetHealthMonitor,

    ) {

    // Internal state, so that other parts of the app can react to it (UI).
    // Only the controller itself can modify it.
    private val _state = MutableStateFlow(FailoverState.CLOUD_ACTIVE)
    val state: StateFlow<FailoverState> = _state.asStateFlow()

    // Track if broadcast was a manual broadcast (by Guide).
    // Manual broadcasts cannot be auto-cancelled due to internet returning.
    private val _isGuideInitiated = MutableStateFlow(false)
    val isGuideInitiated: StateFlow<Boolean> = _isGuideInitiated.asStateFlow()

    // Separate coroutine scope for FailoverController, running on the main thread.
    // SupervisorJob means if one coroutine crashes, for example, local mode dies, the other coroutines keep running.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // The tour that local mode is started for; set in attach(), cleared in detach().
    private var tourId: String? = null

    // Callback to turn cloud audio publishing on or off, since this class does not own the cloud connection.
    private var setPublishing: (suspend (Boolean) -> Unit)? = null

    // Callback to reconnect to the cloud when switching back from local mode.
    private var reconnectCloud: (suspend () -> Unit)? = null

    // Timers
    // We use a separate job for each timer to easily be able to stop the timer without restarting everything.
    // Example: recoverBeforeLocalEverServedAnyone() calls cancelAllTimers() when the cloud is alive again.
    // cancelAllTimers() sets the jobs back to null; a timer that already fired keeps its finished job.
    private var degradedTimer: Job? = null
    private var goLocalTimer: Job? = null
    private var failbackTimer: Job? = null
    private var overlapTimer: Job? = null

    private var localNetworkJob: Job? = null
    private var isInternetCurrentlyValidated = false
    // After a failed local bring-up, we do not want to retry in an endless loop.
    private var localBringupAttempts = 0

    // Entry point, to be called after the cloud connection is started.
    // Takes in the tourId and the cloud callbacks, and resets the state of this object.
    fun attach(
        tourId: String,
        setPublishing: suspend (Boolean) -> Unit,
        reconnectCloud: suspend () -> Unit
    ) {
        this.tourId = tourId
        this.setPublishing = setPublishing
        this.reconnectCloud = reconnectCloud
        _state.value = FailoverState.CLOUD_ACTIVE
        _isGuideInitiated.value = false
        isInternetCurrentlyValidated = false
        localBringupAttempts = 0

        // Start monitoring whether the internet is really available.
        internetHealthMonitor.start(::onInternetValidated, ::onInternetLost)
    }

    // Reverse the attach process and clean up every held resource.
    // If local audio is running, it is torn down before the state is reset and the callbacks are cleared.
    fun detach() {
        // Timers are cancelled first so that no timer can call goLocal while teardown is running.
        cancelAllTimers()
        internetHealthMonitor.stop()
        localNetworkJob?.cancel()
        // The state is read before it is reset below; after the reset, local audio would no longer
        // count as needed and would not be torn down.
        if (_state.value.isLocalAudioNeeded) {
            tearDownLocal()
        }
        _state.value = FailoverState.CLOUD_ACTIVE
        _isGuideInitiated.value = false
        tourId = null
        setPublishing = null
        reconnectCloud = null
    }

    // Guide switches to local broadcasting manually.
    // Only possible from CLOUD_ACTIVE; all timers are cancelled and local mode starts right away.
    fun switchToLocalModeManually() {
        if (_state.value == FailoverState.CLOUD_ACTIVE) {
            cancelAllTimers()
            // goLocal only proceeds if GO_LOCAL leads to LOCAL_BRINGUP, and this path first moves
            // through DEGRADED, as the automatic path does.
            val next = transition(FailoverEvent.CLOUD_DEGRADED)
            if (next == FailoverState.DEGRADED) {
                _isGuideInitiated.value = true
                goLocal()
            }
        }
    }

    // Guide manually switches back to cloud mode.
    fun switchBackToCloud() {
        if (_isGuideInitiated.value && _state.value.isLocalAudioNeeded) {
            val currentLocalNetworkState = localNetworkManager.state.value
            // Any network state other than Active counts as zero listeners, which leads to the
            // immediate teardown below.
            val connectedClients = (currentLocalNetworkState as? LocalNetworkState.Active)?.clientCount ?: 0
            if (connectedClients != 0)  {
                // The validation flag is set by onInternetValidated before its state handling, so
                // a manual switch right after validation already sees it.
                if (!isInternetCurrentlyValidated) {
                    // Visitors are connected but there is no internet, so stay local.
                    return
                }
                // Listeners are connected, so the switch goes through the probe. Local keeps
                // serving for the 30 s confirmation plus the 60 s overlap.
                startFailbackProbe()
            } else {
                // Nobody listens locally, so tear down and reconnect immediately.
                tearDownAndReconnectImmediately()
            }
        }
    }

    // Goes from local mode straight back to the cloud without a failback probe.
    private fun tearDownAndReconnectImmediately() {
        localNetworkJob?.cancel()
        failbackTimer?.cancel()
        failbackTimer = null
        overlapTimer?.cancel()
        overlapTimer = null
        tearDownLocal()
        _state.value = FailoverState.CLOUD_ACTIVE
        _isGuideInitiated.value = false
        localBringupAttempts = 0
        // Runs asynchronously, so the state is already CLOUD_ACTIVE when reconnecting starts.
        // Publishing resumes only after the reconnect returns.
        scope.launch {
           reconnectCloud?.invoke()
           setPublishing?.invoke(true)
        }
    }


    // Cloud reports its status.
    // - DISCONNECTED while CLOUD_ACTIVE -> start the degraded timer.
    // - LIVE while CLOUD_ACTIVE -> the cloud came back in time, so a pending degraded timer stops.
    // - LIVE while DEGRADED/LOCAL_BRINGUP -> the cloud is back before local served anyone,
    //   so stop all timers and local services and return to the cloud.
    // Other combinations are ignored.
    fun onCloudConnectionChanged(connection: ConnectionState) {
        if (connection == ConnectionState.DISCONNECTED && _state.value == FailoverState.CLOUD_ACTIVE) {
            startDegradedTimer()
        } else if (connection == ConnectionState.LIVE && _state.value == FailoverState.CLOUD_ACTIVE) {
            degradedTimer?.cancel(); degradedTimer = null
        } else if (connection == ConnectionState.LIVE && (_state.value == FailoverState.DEGRADED || _state.value == FailoverState.LOCAL_BRINGUP)) {
            // No reconnect is needed, because the cloud itself just reported LIVE.
            recoverBeforeLocalEverServedAnyone(shouldReconnectCloud = false)
        }
    }

    // Give the cloud connection time to recover before declaring it degraded.
    // After the delay, move to DEGRADED and start the go-local timer.
    private fun startDegradedTimer() {
        // A degraded timer that is still running is not started twice.
        if (degradedTimer?.isActive == true) return
        degradedTimer = scope.launch {
            delay(DEGRADED_AFTER_MS)
            // Each new degraded episode gets the full MAX_LOCAL_BRINGUP_ATTEMPTS, no matter how
            // many attempts an earlier outage used.
            localBringupAttempts = 0
            // The result is not checked here; goLocal applies its own GO_LOCAL transition when the
            // timer fires, so a rejected step stops there.
            transition(FailoverEvent.CLOUD_DEGRADED)
            startGoLocalTimer()
        }
    }

    // The cloud returned during DEGRADED/LOCAL_BRINGUP: cancel all timers, tear down local services
    // if they were started, reset the state and turn cloud publishing back on (reconnecting first if asked).
    private fun recoverBeforeLocalEverServedAnyone(shouldReconnectCloud: Boolean) {
        cancelAllTimers()
        localNetworkJob?.cancel()
        if (_state.value.isLocalAudioNeeded) {
            tearDownLocal()
        }
        localBringupAttempts = 0
        _state.value = FailoverState.CLOUD_ACTIVE
        _isGuideInitiated.value = false
        scope.launch {
            if (shouldReconnectCloud) {
                reconnectCloud?.invoke()
            }
            setPublishing?.invoke(true)
        }
    }

    // After the go-local delay, start broadcasting locally.
    // Use same structure as degraded timer for uniformity.
    private fun startGoLocalTimer() {
        goLocalTimer = scope.launch {
            delay(GO_LOCAL_AFTER_MS)
            goLocal()
        }
    }

    // Starts local mode. Without a tourId, or if the transition to LOCAL_BRINGUP fails, nothing happens.
    private fun goLocal() {
        val localTourId = tourId ?: return
        val next = transition(FailoverEvent.GO_LOCAL)
        if (next != FailoverState.LOCAL_BRINGUP) return
        localBringupAttempts++
        // A failback overlap from an earlier episode would tear down this bring-up: it stops here,
        // and the local pieces it kept up are taken over below.
        overlapTimer?.cancel(); overlapTimer = null
        // The previous attempt's job, with its state collector, ends before a new one starts.
        localNetworkJob?.cancel()
        localNetworkJob = scope.launch {
            // Stop publishing to the cloud before the microphone is used locally.
            setPublishing?.invoke(false)
            // Forward the local server's client count to the local network manager.
            localAudioServer.onClientCountChanged = { count ->
                localNetworkManager.onClientCountChanged(count)
            }

            // The client count callback is registered before the network starts, so no count
            // change is missed.
            localNetworkManager.start(localTourId)
            observeLocalNetworkReady()
        }
    }

    // Start the audio server and microphone once the local network is active.
    // On failure, tear down, fall back to DEGRADED and possibly retry.
    // Launched as a child of the local network job, so cancelling that job ends the collector.
    private fun CoroutineScope.observeLocalNetworkReady() {
        launch {
            localNetworkManager.state.collect { networkState ->
                when (networkState) {
                    is LocalNetworkState.Active -> if (_state.value == FailoverState.LOCAL_BRINGUP) {
                        try {
                            localAudioServer.start()
                            micCaptureLoop.start(localAudioServer::broadcastFrame)
                            transition(FailoverEvent.LOCAL_READY)
                        } catch (exception: Exception) {
                            // The server may have started before the microphone failed, so
                            // everything is torn down before falling back.
                            tearDownLocal()
                            // Set directly rather than through transition, so that the next
                            // goLocal can apply GO_LOCAL from DEGRADED again.
                            _state.value = FailoverState.DEGRADED
                            retryOrGiveUpOnLocalBringup()
                        }
                    }
                    is LocalNetworkState.Failed -> if (_state.value == FailoverState.LOCAL_BRINGUP) {
                        _state.value = FailoverState.DEGRADED
                        retryOrGiveUpOnLocalBringup()
                    }
                    else -> {
                        // Other states need no action.
                    }
                }
            }
        }
    }

    // Retry local bring-up via the go-local timer until the attempt limit is reached, then give up.
    private fun retryOrGiveUpOnLocalBringup() {
        // goLocal increments the counter before each attempt, so with a limit of 5 there are at
        // most 5 bring-ups per episode, spaced about 8 s apart. After the last one the state stays
        // DEGRADED until the cloud reports LIVE or the internet is validated.
        if (localBringupAttempts >= MAX_LOCAL_BRINGUP_ATTEMPTS) return
        startGoLocalTimer()
    }

    // Called by the internet health monitor when the internet is validated.
    internal fun onInternetValidated() {
        isInternetCurrentlyValidated = true
        when (_state.value) {
            // Local has not served anyone yet, so return to the cloud right away.
            FailoverState.DEGRADED, FailoverState.LOCAL_BRINGUP  -> recoverBeforeLocalEverServedAnyone(shouldReconnectCloud = true)
            // Automatic failback only when local mode was not started by the Guide.
            FailoverState.LOCAL_ACTIVE               -> if (!_isGuideInitiated.value) startFailbackProbe()
            else                                    -> {}
        }
    }

    // Enter FAILBACK_PROBE; if the transition succeeds, confirm the failback after the confirmation delay.
    private fun startFailbackProbe() {
        val next = transition(FailoverEvent.INTERNET_VALIDATED)
        if (next != FailoverState.FAILBACK_PROBE) return
        failbackTimer = scope.launch {
            delay(FAILBACK_CONFIRM_AFTER_MS)
            confirmFailback()
        }
    }

    // Called by the internet health monitor when the internet is lost.
    // In CLOUD_ACTIVE the degraded timer starts; a running failback probe is aborted.
    internal fun onInternetLost() {
        isInternetCurrentlyValidated = false
        when (_state.value) {
            // This shares the degraded timer with a cloud disconnect, so losing both signals
            // starts only one timer.
            FailoverState.CLOUD_ACTIVE -> startDegradedTimer()
            FailoverState.FAILBACK_PROBE -> {
                failbackTimer?.cancel()
                failbackTimer = null
                // Local audio has kept running during the probe, so aborting only changes the
                // state and does not bring local up again.
                transition(FailoverEvent.FAILBACK_ABORTED)
            }
            else                                    -> {}
        }
    }

    // Switch back to the cloud if the transition to CLOUD_ACTIVE succeeds.
    // Local audio keeps running for an overlap period before it is torn down.
    private fun confirmFailback() {
        val next = transition(FailoverEvent.FAILBACK_CONFIRMED)
        if (next != FailoverState.CLOUD_ACTIVE) return
        // The flag is cleared so that a later local episode starts as automatic unless the Guide
        // switches again.
        _isGuideInitiated.value = false

        scope.launch {
            reconnectCloud?.invoke()
            setPublishing?.invoke(true)

            // The overlap is counted from after the reconnect and publishing calls return, not
            // from the moment of confirmation.
            overlapTimer = scope.launch {
                delay(FAILBACK_OVERLAP_MS)
                tearDownLocal()
            }
        }
    }



    // Stop the microphone, the local audio server and the local network.
    private fun tearDownLocal() {
        micCaptureLoop.stop()
        localAudioServer.stop()
        localNetworkManager.stop()
    }

    private fun cancelAllTimers() {
        // Each job reference is set back to null, so a later startDegradedTimer is not blocked by
        // an old reference.
        degradedTimer?.cancel(); degradedTimer = null
        goLocalTimer?.cancel();  goLocalTimer  = null
        failbackTimer?.cancel(); failbackTimer = null
        // A pending overlap still owes its teardown of local audio, so it is done now.
        if (overlapTimer?.isActive == true) tearDownLocal()
        overlapTimer?.cancel();  overlapTimer  = null
    }

    // Applies the event to the current state; returns the new state, or null if the event is rejected.
    private fun transition(event: FailoverEvent): FailoverState? {
        val old = _state.value
        val new = old.on(event) ?: return null
        _state.value = new
        return new
    }

    private companion object {
        /**
         * Timeline of an automatic failover: disconnected at 0 s, DEGRADED at 10 s, LOCAL_BRINGUP
         * at 18 s.
         */
        const val DEGRADED_AFTER_MS = 10_000L
        const val GO_LOCAL_AFTER_MS = 8_000L
        /**
         * On failback, local runs about 90 s after validation: 30 s of confirmation and then 60 s
         * of overlap.
         */
        const val FAILBACK_CONFIRM_AFTER_MS = 30_000L
        const val FAILBACK_OVERLAP_MS = 60_000L
        const val MAX_LOCAL_BRINGUP_ATTEMPTS = 5
    }
}
