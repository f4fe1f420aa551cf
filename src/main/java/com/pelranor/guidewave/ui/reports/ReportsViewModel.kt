/*
 * Fetches the reports from MeRepository when the view model is created and again on each load
 * call. It publishes the outcome as a read-only StateFlow of ReportsUiState. Every result branch
 * clears loading. A success fills report, a failure fills serverMessage, and a network error sets
 * isNetworkError.
 */
package com.pelranor.guidewave.ui.reports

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
class ReportsViewModel @Inject constructor(
    private val me: MeRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ReportsUiState())
    val state: StateFlow<ReportsUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Clears the previous error outcome before the request but keeps any earlier report, so a
        // failed reload still holds the last report.
        _state.update { it.copy(loading = true, serverMessage = null, isNetworkError = false) }
        viewModelScope.launch {
            when (val r = me.reports()) {
                is ApiResult.Success ->
                    _state.update { it.copy(loading = false, report = r.data) }
                is ApiResult.Failure ->
                    _state.update { it.copy(loading = false, serverMessage = r.message) }
                is ApiResult.NetworkError ->
                    _state.update { it.copy(loading = false, isNetworkError = true) }
            }
        }
    }
}
