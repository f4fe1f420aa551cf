/*
 * Keeps the subscription screen's state in one StateFlow and fills it from MeRepository calls.
 * Construction starts load, which fetches the current subscription and then the plan list in one
 * coroutine. changePlan and buyMinutes share the busy flag, so only one of them runs at a time,
 * and on success they store a checkout URL. Failures set either a message or the network-error
 * flag.
 */
package com.pelranor.guidewave.ui.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.repo.MeRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SubscriptionViewModel @Inject constructor(
    private val me: MeRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(SubscriptionUiState())
    val state: StateFlow<SubscriptionUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Set before the coroutine starts, so collectors see loading at once; an earlier message
        // is kept.
        _state.update { it.copy(loading = true, isNetworkError = false) }
        viewModelScope.launch {
            when (val s = me.subscription()) {
                is ApiResult.Success -> _state.update { it.copy(loading = false, subscription = s.data) }
                is ApiResult.Failure -> _state.update { it.copy(loading = false, message = s.message) }
                is ApiResult.NetworkError -> _state.update { it.copy(loading = false, isNetworkError = true) }
            }
            // Plans are best-effort: a failed plans request leaves the state untouched.
            val plansResult = me.plans()
            // Plans are requested after the subscription call finishes, whatever its outcome.
            if (plansResult is ApiResult.Success) {
                _state.update { it.copy(plans = plansResult.data.data) }
            }
        }
    }

    fun changePlan(planId: Long) {
        // A call made while changePlan or buyMinutes is still pending returns with no effect.
        if (_state.value.busy) return
        // Clearing message and isNetworkError leaves only this request's outcome visible.
        _state.update { it.copy(busy = true, message = null, isNetworkError = false) }
        viewModelScope.launch {
            when (val r = me.changePlan(planId)) {
                is ApiResult.Success -> _state.update { it.copy(busy = false, checkoutUrl = r.data.checkoutUrl) }
                is ApiResult.Failure -> _state.update { it.copy(busy = false, message = r.message) }
                is ApiResult.NetworkError -> _state.update { it.copy(busy = false, isNetworkError = true) }
            }
        }
    }

    fun buyMinutes(minutes: Int) {
        // A count below one, such as 0, is dropped with no message.
        if (_state.value.busy || minutes < 1) return
        _state.update { it.copy(busy = true, message = null, isNetworkError = false) }
        viewModelScope.launch {
            when (val r = me.buyMinutes(minutes)) {
                is ApiResult.Success -> _state.update { it.copy(busy = false, checkoutUrl = r.data.checkoutUrl) }
                is ApiResult.Failure -> _state.update { it.copy(busy = false, message = r.message) }
                is ApiResult.NetworkError -> _state.update { it.copy(busy = false, isNetworkError = true) }
            }
        }
    }

    /**
     * The UI calls this once it has used checkoutUrl, so the same URL is not picked up again.
     */
    fun checkoutUrlConsumed() {
        _state.update { it.copy(checkoutUrl = null) }
    }
}
