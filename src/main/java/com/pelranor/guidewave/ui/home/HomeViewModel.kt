/*
 * Backs the Home screen by loading the signed-in user, their past tours and a subscription into
 * one HomeUiState, exposed as a read-only StateFlow. Each action (refresh, start, rejoin, sign
 * out) writes into that one state object. Start and rejoin do not navigate themselves: they put
 * the resulting tour in startedTour, and consumeStartedTour clears it afterwards. Repository calls
 * return ApiResult, and each Success, Failure or NetworkError case maps to a state field.
 */
package com.pelranor.guidewave.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.repo.AuthRepository
import com.pelranor.guidewave.data.repo.MeRepository
import com.pelranor.guidewave.data.repo.TourRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the Home screen.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val tourRepository: TourRepository,
    private val meRepository: MeRepository,
) : ViewModel() {

    /**
     * Every change goes through update with copy, so unrelated fields written by other coroutines
     * are kept.
     */
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * Loading starts as soon as the ViewModel is created, so the screen has data without calling
     * refresh first.
     */
    init { refresh() }

    fun refresh() {
        _state.update { it.copy(isLoading = true, isNetworkError = false) }
        viewModelScope.launch {
            // Tours and subscription load only after the user succeeds, because the subscription
            // source depends on the user's companyId.
            when (val me = authRepository.me()) {
                is ApiResult.Success -> {
                    _state.update { it.copy(user = me.data) }
                    // loadTours suspends, so the subscription request starts only after the tour
                    // list call returns.
                    loadTours()
                    // Members without a company load their own subscription instead.
                    if (me.data.companyId != null) loadCompanySubscription() else loadIndividualSubscription()
                }
                is ApiResult.Failure ->
                    if (me.isUnauthenticated()) {
                        // An unauthenticated failure flags sign-out instead of showing the server
                        // message.
                        _state.update { it.copy(isLoading = false, isSignedOut = true) }
                    } else {
                        _state.update { it.copy(isLoading = false, serverMessage = me.message) }
                    }
                is ApiResult.NetworkError -> _state.update { it.copy(isLoading = false, isNetworkError = true) }
            }
            // Runs after every branch, so the spinner stays on through the tour and subscription
            // loads and turns off only at the end.
            _state.update { it.copy(isLoading = false) }
        }
    }

    private suspend fun loadTours() {
        when (val result = tourRepository.list()) {
            is ApiResult.Success -> _state.update { it.copy(pastTours = result.data.data, totalToursCount = result.data.meta.total) }
            // Don't fail the whole screen if just the list errors — keep the user header visible.
            else -> Unit
        }
    }

    /**
     * A failure leaves the previous subscription value in place.
     */
    private suspend fun loadCompanySubscription() {
        when (val result = tourRepository.subscription()) {
            is ApiResult.Success -> _state.update { it.copy(subscription = result.data) }
            else -> Unit
        }
    }

    private suspend fun loadIndividualSubscription() {
        when (val result = meRepository.subscription()) {
            is ApiResult.Success -> _state.update { it.copy(subscription = result.data) }
            else -> Unit
        }
    }

    fun onTitleChange(value: String) = _state.update { it.copy(title = value) }

    /** Creates a tour, then hands the created tour back so the UI can open the controller. */
    fun startTour() {
        // isStarting is set before the coroutine launches, so a second tap while the create
        // request is pending is ignored.
        if (_state.value.isStarting) return
        _state.update { it.copy(isStarting = true, serverMessage = null, isNetworkError = false) }
        viewModelScope.launch {
            // The title is read inside the coroutine, and it is cleared only on success so a
            // failed attempt keeps the typed text.
            when (val result = tourRepository.create(_state.value.title)) {
                is ApiResult.Success -> _state.update { it.copy(isStarting = false, title = "", startedTour = result.data) }
                is ApiResult.Failure -> _state.update { it.copy(isStarting = false, serverMessage = result.message) }
                is ApiResult.NetworkError -> _state.update { it.copy(isStarting = false, isNetworkError = true) }
            }
        }
    }

    /**
     * Clears the one-shot result so the UI does not open the controller again for the same tour.
     */
    fun consumeStartedTour() = _state.update { it.copy(startedTour = null) }

    /**
     * Re-joins a paused tour then hands it back so the UI can open the controller. On failure
     * the tour list is reloaded.
     */
    fun rejoinTour(tourId: String) {
        // Only one rejoin runs at a time; a call for any tour is dropped while another is in
        // flight.
        if (_state.value.rejoiningTourId != null) return
        _state.update { it.copy(rejoiningTourId = tourId, serverMessage = null, isNetworkError = false) }
        viewModelScope.launch {
            when (val result = tourRepository.rejoin(tourId)) {
                is ApiResult.Success -> _state.update { it.copy(rejoiningTourId = null, startedTour = result.data) }
                is ApiResult.Failure -> {
                    _state.update { it.copy(rejoiningTourId = null, serverMessage = result.message) }
                    // The reload's own errors are swallowed, so the failure message set just above
                    // stays visible.
                    loadTours()
                }
                is ApiResult.NetworkError -> _state.update { it.copy(rejoiningTourId = null, isNetworkError = true) }
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            authRepository.logout()
            // Set after logout returns whatever its result, since that result is not inspected.
            _state.update { it.copy(isSignedOut = true) }
        }
    }
}
