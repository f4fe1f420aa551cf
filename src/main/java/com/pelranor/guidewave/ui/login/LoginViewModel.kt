/*
 * Holds the sign-in form in a single StateFlow that field edits rewrite. Submit drives it through
 * one repository call and maps each ApiResult onto flags the screen reads.
 */
package com.pelranor.guidewave.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.repo.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Signs in through [AuthRepository.login], which stores the token. A pending account signs in
 * too; home shows its state.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun onEmailChange(value: String) = clearErrors("email") { it.copy(email = value.trim()) }

    fun onPasswordChange(value: String) = clearErrors("password") { it.copy(password = value) }

    fun submit() {
        val current = _state.value
        if (!current.canSubmit) return
        // Setting isSubmitting makes canSubmit false, so further taps return at the guard until
        // the result arrives. Old errors are cleared first.
        _state.update { it.copy(isSubmitting = true, serverMessage = null, isNetworkError = false, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            // Sends the snapshot taken before the update, so edits made during the request do not
            // change what is sent.
            when (val result = authRepository.login(current.email, current.password)) {
                is ApiResult.Success -> _state.update { it.copy(isSubmitting = false, isSignedIn = true) }
                is ApiResult.Failure -> _state.update {
                    it.copy(isSubmitting = false, serverMessage = result.message, fieldErrors = result.fieldErrors)
                }
                is ApiResult.NetworkError -> _state.update { it.copy(isSubmitting = false, isNetworkError = true) }
            }
        }
    }

    // Editing a field dismisses its validation error and the general message.
    private fun clearErrors(vararg keys: String, block: (LoginUiState) -> LoginUiState) {
        // Removing keys absent from the map does nothing. The old map is read, so any fieldErrors
        // change made by block is overwritten.
        _state.update { current ->
            block(current).copy(fieldErrors = current.fieldErrors - keys.toSet(), serverMessage = null)
        }
    }
}
