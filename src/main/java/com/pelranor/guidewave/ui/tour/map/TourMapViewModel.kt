package com.pelranor.guidewave.ui.tour.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.location.GuideLocation
import com.pelranor.guidewave.data.location.LocationSource
import com.pelranor.guidewave.data.repo.TourRepository
import com.pelranor.guidewave.service.localnet.FailoverController
import com.pelranor.guidewave.service.localnet.isLocalAudioNeeded

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the tour map: subscribes to guide GPS fixes and publishes each fix to
 * `POST /location`.
 *
 * HTTP 410 handling
 * -----------------
 * When the server returns 410 Gone (tour ended), `TourRepository.postLocation`
 * returns a failure with `isGone` set. The ViewModel then:
 *   1. Sets `isStale = true` and the server message so the screen shows a banner.
 *   2. Cancels the publish loop (no further fixes published).
 */
@HiltViewModel
class TourMapViewModel @Inject constructor(
    private val tourRepository: TourRepository,
    private val locationSource: LocationSource,
    private val failoverController: FailoverController,
) : ViewModel() {

    private val _state = MutableStateFlow(TourMapUiState())
    val state: StateFlow<TourMapUiState> = _state.asStateFlow()

    private var publishJob: Job? = null

    /**
     * Starts the GPS-fix → publish loop.
     *
     * Collects [locationSource].fixes(PUBLISH_INTERVAL_MS) and publishes each fix to
     * the server. Subsequent calls cancel the previous job (idempotent re-start).
     *
     * If the server reports the tour has ended (410), the loop is cancelled and
     * `isStale = true` is set in [TourMapUiState].
     */
    fun start(tourId: String) {
        // Cancelling first leaves at most one collector, so fixes are never posted twice or under
        // a previous tourId.
        publishJob?.cancel()
        publishJob = viewModelScope.launch {
            locationSource.fixes(PUBLISH_INTERVAL_MS).collect { fix ->
                // Update own-position indicator on every fix regardless of publish success.
                _state.update {
                    // A fix arriving shows location access works, so any earlier
                    // permission-missing prompt is cleared.
                    it.copy(
                        fix = fix,
                        isPermissionMissing = false,
                    )
                }
                // This suspends inside collect, so posts run one at a time and the next fix waits
                // until this one returns.
                publish(tourId, fix)
            }
        }
    }

    private suspend fun publish(tourId: String, fix: GuideLocation) {
        // Advertise local mode while the failover controller needs local audio.
        val localAudio = failoverController.state.value.isLocalAudioNeeded
        val result = tourRepository.postLocation(
            tourId = tourId,
            lat = fix.lat,
            lng = fix.lng,
            accuracyM = fix.accuracyM,
            localModeActive = localAudio,
        )

        when (result) {
            is ApiResult.Success -> {
                _state.update {
                    it.copy(
                        publishedCount = it.publishedCount + 1,
                        isStale = false,
                    )
                }
            }
            is ApiResult.Failure -> {
                if (result.isGone) {
                    // 410 Gone = tour ended. Stop the publish loop and surface staleness.
                    _state.update {
                        it.copy(
                            isStale = true,
                            serverMessage = result.message,
                        )
                    }
                    // This cancels the job running this very code. The state update above is
                    // already applied, and the loop ends at its next suspension point.
                    stop()
                } else {
                    // Other server errors — surface staleness but keep looping.
                    _state.update { it.copy(isStale = true) }
                }
            }
            is ApiResult.NetworkError -> {
                // Network errors keep the loop running, and the next fix retries.
                _state.update { it.copy(isStale = true) }
            }
        }
    }

    /**
     * Called by the location permission launcher when the user denies the permission
     * prompt. Sets [TourMapUiState.isPermissionMissing] so the UI shows the
     * permission-missing prompt. The publish loop is not cancelled.
     */
    fun onPermissionDenied() {
        // The next fix that arrives resets this flag in start.
        _state.update { it.copy(isPermissionMissing = true) }
    }

    /** Stops the publish loop. Safe to call when already stopped. */
    fun stop() {
        publishJob?.cancel()
        // Clearing the reference makes repeated stop calls, and the cancel in start, no-ops.
        publishJob = null
    }

    override fun onCleared() {
        stop()
        super.onCleared()
    }

    private companion object {
        /** Interval between location fixes, in milliseconds. */
        const val PUBLISH_INTERVAL_MS = 10_000L
    }
}
