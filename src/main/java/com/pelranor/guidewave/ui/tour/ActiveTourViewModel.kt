/*
 * Keeps the guide's view of one running tour in a single observable UI state and changes it only
 * through copy-on-update calls. attach() stores the created tour and starts a loop that refreshes
 * listeners, locations, raised hands and the pause flag from the repository every five seconds.
 * The end, pause, resume, approve and revoke actions each read the tour id from the current state
 * and set an in-flight flag so repeated taps are ignored. Each then sends one repository call and
 * maps Success, Failure and NetworkError onto the state. Polling stops when the server reports the
 * tour gone, after a successful end, on detach() or when the ViewModel is cleared.
 */
package com.pelranor.guidewave.ui.tour

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.RaisedHandDto
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.repo.TourRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Guide-side control-plane Active Tour screen state.
 */
@HiltViewModel
class ActiveTourViewModel @Inject constructor(
    private val tourRepository: TourRepository,
) : ViewModel() {

    /**
     * Each writer goes through update, so the action coroutines and the polling loop can change
     * different fields without losing each other's changes.
     */
    private val _state = MutableStateFlow(ActiveTourUiState())
    val state: StateFlow<ActiveTourUiState> = _state.asStateFlow()

    /**
     * Holds the one active polling coroutine so it can be cancelled on re-attach, on a successful
     * end, on detach and on clear.
     */
    private var pollJob: Job? = null

    /**
     * Hand the just-started tour to the ViewModel + start the background
     * polling loop for listener locations.
     */
    fun attach(created: TourCreatedDto) {
        // The listener count starts from the creation response and is replaced by the server count
        // on the first successful poll.
        _state.update {
            it.copy(
                tour = created,
                listeners = created.tour.participantsCount,
            )
        }
        startPollingListeners()
    }

    private fun startPollingListeners() {
        // Cancels any earlier loop, so calling attach twice leaves one loop running, not two.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                // The wait comes before the fetch, so the first refreshed sample lands about five
                // seconds after attach rather than at once.
                delay(LISTENER_POLL_MS)
                // Re-read the tour id each tick; stop once there is no tour.
                val tourId = _state.value.tour?.tour?.id ?: return@launch
                when (val result = tourRepository.get(tourId)) {
                    is ApiResult.Success -> {
                        // The polled lists replace the stored ones wholesale, and speakers is not
                        // among the fields set here, so that list is only ever changed by approve
                        // and revoke.
                        _state.update {
                            it.copy(
                                listenerDetails = result.data.listeners,
                                touristLocations = result.data.touristLocations,
                                raisedHands = result.data.raisedHands,
                                listeners = result.data.participantsCount,
                                // Mirror the server's pause flag so a
                                // cross-client pause/resume reflects.
                                isPaused = result.data.isPaused,
                                isNetworkError = false,
                            )
                        }
                    }
                    is ApiResult.Failure -> {
                        // A gone result ends the loop for good, and only a later attach starts it
                        // again.
                        if (result.isGone) {
                            // Backend already ended this tour. Stop polling
                            // and surface the server's message.
                            _state.update {
                                it.copy(
                                    serverMessage = result.message,
                                )
                            }
                            // This returns from the coroutine, but pollJob still points at the
                            // finished job, and cancelling a finished job does nothing.
                            return@launch
                        }
                        // Transient failures: keep polling, don't surface
                        // an error banner — polling failures are noisy and
                        // a single dropped sample doesn't matter.
                    }
                    is ApiResult.NetworkError -> {
                        // Same as above — silent retry on the next tick.
                    }
                }
            }
        }
    }

    /** Manual end. On success we cancel polling and store the end summary;
     *  on failure we surface the server's message.
     */
    fun endTour() {
        val tourId = _state.value.tour?.tour?.id ?: return
        // A second tap while the request is pending returns here, so the end call is sent at most
        // once at a time.
        if (_state.value.isEnding) return
        // Clears any old message and network flag first, so the screen shows only this attempt's
        // outcome.
        _state.update { it.copy(isEnding = true, serverMessage = null, isNetworkError = false) }
        viewModelScope.launch {
            when (val result = tourRepository.end(tourId)) {
                is ApiResult.Success -> {
                    // Stopping the loop first means a later poll tick cannot write fresh listener
                    // data over a tour that has ended.
                    pollJob?.cancel()
                    _state.update {
                        it.copy(
                            isEnding = false,
                            endedSummary = EndedSummary(
                                durationMinutes = result.data.durationMinutes,
                                peakParticipants = result.data.peakParticipants,
                            ),
                        )
                    }
                }
                is ApiResult.Failure -> {
                    // On failure polling keeps running, so the screen goes on updating while the
                    // guide can try ending again.
                    _state.update {
                        it.copy(
                            isEnding = false,
                            serverMessage = result.message,
                        )
                    }
                }
                is ApiResult.NetworkError -> {
                    // Only the error flag is set, with no message, and the tour stays active.
                    _state.update { it.copy(isEnding = false, isNetworkError = true) }
                }
            }
        }
    }

    /** Pause the tour. [ActiveTourUiState.isPaused] flips once the server
     *  confirms. */
    fun pauseTour() {
        val tourId = _state.value.tour?.tour?.id ?: return
        // Pause and resume share this one flag, so a pending pause also blocks a resume until it
        // finishes.
        if (_state.value.isPauseActionInFlight) return
        _state.update { it.copy(isPauseActionInFlight = true, serverMessage = null) }
        viewModelScope.launch {
            when (val result = tourRepository.pause(tourId)) {
                is ApiResult.Success -> _state.update {
                    // The poll loop later copies the server's isPaused, so this local value stays
                    // only until the next successful sample.
                    it.copy(isPauseActionInFlight = false, isPaused = true, isNetworkError = false)
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(
                        isPauseActionInFlight = false,
                        serverMessage = result.message,
                    )
                }
                is ApiResult.NetworkError -> _state.update {
                    // isPaused is left alone here, so the button keeps its state from before the
                    // tap.
                    it.copy(isPauseActionInFlight = false, isNetworkError = true)
                }
            }
        }
    }

    /** Resume the tour. */
    fun resumeTour() {
        val tourId = _state.value.tour?.tour?.id ?: return
        if (_state.value.isPauseActionInFlight) return
        _state.update { it.copy(isPauseActionInFlight = true, serverMessage = null) }
        viewModelScope.launch {
            when (val result = tourRepository.resume(tourId)) {
                is ApiResult.Success -> _state.update {
                    it.copy(isPauseActionInFlight = false, isPaused = false, isNetworkError = false)
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(
                        isPauseActionInFlight = false,
                        serverMessage = result.message,
                    )
                }
                is ApiResult.NetworkError -> _state.update {
                    it.copy(isPauseActionInFlight = false, isNetworkError = true)
                }
            }
        }
    }

    /** Approve a raised hand on the guide screen. On success the hand is
     *  removed and the identity is added to the local
     *  [ActiveTourUiState.speakers] list; on a 409 (hand gone) we drop the
     *  hand but don't add to speakers. */
    fun approveSpeaker(hand: RaisedHandDto) {
        val tourId = _state.value.tour?.tour?.id ?: return
        // The in-flight set is keyed by identity, so different hands can be approved at once but
        // the same one is never sent twice.
        if (_state.value.speakerActionInFlight.contains(hand.identity)) return
        _state.update {
            it.copy(
                speakerActionInFlight = it.speakerActionInFlight + hand.identity,
            )
        }
        viewModelScope.launch {
            // Here hand.identity is a captured value, so the result is matched to the right hand
            // even if raisedHands changed while the call was pending.
            when (val result = tourRepository.approveSpeaker(tourId, hand.identity)) {
                is ApiResult.Success -> _state.update { current ->
                    current.copy(
                        speakerActionInFlight = current.speakerActionInFlight - hand.identity,
                        raisedHands = current.raisedHands.filterNot { it.identity == hand.identity },
                        speakers = (current.speakers + Speaker(
                            identity = hand.identity,
                            name = hand.name,
                        )).distinctBy { it.identity },
                        isNetworkError = false,
                    )
                }
                is ApiResult.Failure -> _state.update { current ->
                    val shouldDropHand = result.status == 409
                    // A 409 means the hand is already gone on the server, so the hand is removed
                    // but no speaker is added. Example: status 409 drops the hand and keeps the
                    // old message, while status 500 keeps the hand and shows result.message.
                    current.copy(
                        speakerActionInFlight = current.speakerActionInFlight - hand.identity,
                        raisedHands = if (shouldDropHand) {
                            current.raisedHands.filterNot { it.identity == hand.identity }
                        } else {
                            // For any other failure the hand stays listed, so the guide can
                            // approve it again.
                            current.raisedHands
                        },
                        serverMessage = if (shouldDropHand) {
                            // Hand is already gone; keep the current message.
                            current.serverMessage
                        } else {
                            // distinctBy in the success branch keeps the first entry per identity,
                            // so approving an identity that is already a speaker leaves its stored
                            // name as it was.
                            result.message
                        },
                    )
                }
                is ApiResult.NetworkError -> _state.update { current ->
                    current.copy(
                        speakerActionInFlight = current.speakerActionInFlight - hand.identity,
                        isNetworkError = true,
                    )
                }
            }
        }
    }

    /** Revoke audio for an approved speaker. */
    fun revokeSpeaker(identity: String) {
        val tourId = _state.value.tour?.tour?.id ?: return
        // The same in-flight set as approveSpeaker is used, so approving and revoking one identity
        // cannot overlap.
        if (_state.value.speakerActionInFlight.contains(identity)) return
        _state.update {
            it.copy(
                speakerActionInFlight = it.speakerActionInFlight + identity,
            )
        }
        viewModelScope.launch {
            when (val result = tourRepository.revokeSpeaker(tourId, identity)) {
                is ApiResult.Success -> _state.update { current ->
                    current.copy(
                        speakerActionInFlight = current.speakerActionInFlight - identity,
                        speakers = current.speakers.filterNot { it.identity == identity },
                        isNetworkError = false,
                    )
                }
                is ApiResult.Failure -> _state.update {
                    // On failure the speaker stays in the local list, which still shows the
                    // speaker as having audio.
                    it.copy(
                        speakerActionInFlight = it.speakerActionInFlight - identity,
                        serverMessage = result.message,
                    )
                }
                is ApiResult.NetworkError -> _state.update {
                    it.copy(
                        speakerActionInFlight = it.speakerActionInFlight - identity,
                        isNetworkError = true,
                    )
                }
            }
        }
    }

    /** Stops listener polling. */
    fun detach() {
        // Nulling the field lets a later attach start cleanly, and the tour data in the state is
        // kept.
        pollJob?.cancel()
        pollJob = null
    }

    override fun onCleared() {
        // Cancelling here is explicit, and viewModelScope is also cancelled by the framework when
        // the ViewModel is cleared.
        detach()
        super.onCleared()
    }

    /**
     * The loop waits 5,000 ms per tick, so the loop makes about twelve requests a minute, plus the
     * time each request takes.
     */
    private companion object {
        /**
         * Listener polling cadence.
         */
        const val LISTENER_POLL_MS = 5_000L
    }
}
