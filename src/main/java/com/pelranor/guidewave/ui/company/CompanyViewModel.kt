/*
 * Holds the company screen's state in one StateFlow and fills it from CompanyRepository: guides,
 * summary and subscription on creation and on refresh, plus an add-guide form and per-guide active
 * toggles. Every change goes through MutableStateFlow.update with copy, so concurrent coroutines
 * each apply their change to the latest state rather than to a stale copy. Each repository call
 * runs in viewModelScope and writes its outcome back into the state. Errors reach the UI through
 * serverMessage, isNetworkError and the form's own fields.
 */
package com.pelranor.guidewave.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.data.repo.CompanyRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CompanyViewModel @Inject constructor(
    private val companyRepository: CompanyRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(CompanyUiState())
    val state: StateFlow<CompanyUiState> = _state.asStateFlow()
    /**
     * Loading starts as soon as the view model is created, so the screen does not have to call
     * refresh first.
     */
    init { refresh() }

    fun refresh() {
        // Only refresh resets isNetworkError; submitGuide and toggleGuide can set it but never
        // clear it.
        _state.update { it.copy(isLoading = true, serverMessage = null, isNetworkError = false) }
        viewModelScope.launch {
            when (val result = companyRepository.guides()) {
                is ApiResult.Success -> _state.update { it.copy(guides = result.data.data) }
                is ApiResult.Failure -> _state.update { it.copy(serverMessage = result.message) }
                ApiResult.NetworkError -> _state.update { it.copy(isNetworkError = true) }
            }
            // Summary and subscription failures are dropped silently and their previous values are
            // kept. Only the guides call sets serverMessage or isNetworkError.
            (companyRepository.summary() as? ApiResult.Success)?.let { result ->
                _state.update { it.copy(summary = result.data) }
            }
            (companyRepository.subscription() as? ApiResult.Success)?.let { result ->
                _state.update { it.copy(subscription = result.data) }
            }
            // Runs after all three calls have finished, whatever their outcome, so isLoading ends
            // false even when every call failed.
            _state.update { it.copy(isLoading = false) }
        }
    }

    fun openAddGuide() = _state.update { it.copy(addGuide = AddGuideForm(isOpen = true)) }
    fun closeAddGuide() = _state.update { it.copy(addGuide = AddGuideForm()) }
    fun onNameChange(value: String) = updateForm { copy(name = value) }
    fun onEmailChange(value: String) = updateForm { copy(email = value) }
    fun onPasswordChange(value: String) = updateForm { copy(password = value) }

    fun submitGuide() {
        // The form is read once here, so edits made while the request is in flight are not sent.
        val current = state.value.addGuide
        if (!current.canSubmit) return
        updateForm { copy(isSubmitting = true, serverMessage = null, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            when (val result = companyRepository.createGuide(current.name, current.email, current.password)) {
                is ApiResult.Success -> {
                    _state.update {
                        // The created guide goes first: with guides [A, B], creating C gives [C,
                        // A, B]. Resetting to AddGuideForm() gives the same form value
                        // closeAddGuide uses.
                        it.copy(guides = listOf(result.data) + it.guides, addGuide = AddGuideForm())
                    }
                    (companyRepository.subscription() as? ApiResult.Success)?.let { sub ->
                        _state.update { it.copy(subscription = sub.data) }
                    }
                }
                is ApiResult.Failure -> updateForm {
                    copy(isSubmitting = false, serverMessage = result.message, fieldErrors = result.fieldErrors)
                }
                ApiResult.NetworkError -> {
                    // isSubmitting is cleared so the form can be sent again, while the error
                    // itself is shown through the screen-wide flag.
                    updateForm { copy(isSubmitting = false, serverMessage = null) }
                    _state.update { it.copy(isNetworkError = true) }
                }
            }
        }
    }

    fun toggleGuide(guide: UserDto) {
        // An id already in togglingGuideIds means a request for that guide is pending, so repeated
        // taps are ignored until it ends.
        if (guide.id in state.value.togglingGuideIds) return
        // The target value comes from the passed guide, not from the current state.
        val nextActive = !guide.isActive
        _state.update {
            it.copy(
                togglingGuideIds = it.togglingGuideIds + guide.id,
                serverMessage = null,
            )
        }
        viewModelScope.launch {
            // On success the entry with the same id is replaced by the user the server returned,
            // so list order is kept.
            when (val result = companyRepository.setGuideActive(guide.id, nextActive)) {
                is ApiResult.Success -> _state.update { current ->
                    current.copy(
                        guides = current.guides.map { item ->
                            if (item.id == guide.id) result.data else item
                        },
                    )
                }
                is ApiResult.Failure -> _state.update { it.copy(serverMessage = result.message) }
                ApiResult.NetworkError -> _state.update { it.copy(isNetworkError = true) }
            }
            // The id is removed on every outcome, so the guide can be toggled again after a
            // failure.
            _state.update { it.copy(togglingGuideIds = it.togglingGuideIds - guide.id) }
        }
    }

    /**
     * Applies the transform to the latest form inside update, so the form edit and the rest of the
     * state change in one atomic step.
     */
    private fun updateForm(transform: AddGuideForm.() -> AddGuideForm) {
        _state.update { it.copy(addGuide = it.addGuide.transform()) }
    }
}
