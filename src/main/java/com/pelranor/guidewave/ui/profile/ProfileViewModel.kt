/*
 * Drives the profile screen through one state flow. Construction starts a profile fetch, and each
 * field edit copies its value in and clears the saved flag. Save sends the trimmed form and folds
 * each API result kind into saving, error or saved state. Sign-out waits for the logout call to
 * return before it sets isSignedOut.
 */
package com.pelranor.guidewave.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.repo.AuthRepository
import com.pelranor.guidewave.data.repo.MeRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val auth: AuthRepository,
    private val me: MeRepository,
) : ViewModel() {

    /**
     * Every change goes through update, so writes from separate coroutines are applied atomically.
     */
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    init {
        // The fetch starts at construction, so the UI need not call load for the first fetch.
        load()
    }

    /** Carga (o recarga) el perfil del usuario. */
    fun load() {
        // A previous network error is cleared so that a retry shows loading, but serverMessage is
        // left as it was.
        _state.update { it.copy(loading = true, isNetworkError = false) }
        viewModelScope.launch {
            when (val r = auth.me()) {
                is ApiResult.Success -> _state.update {
                    it.copy(loading = false, name = r.data.name, email = r.data.email)
                }
                is ApiResult.Failure -> _state.update { it.copy(loading = false, serverMessage = r.message) }
                is ApiResult.NetworkError -> _state.update { it.copy(loading = false, isNetworkError = true) }
            }
        }
    }

    /**
     * Each edit clears saved, so a success notice does not stay after the form changes.
     */
    fun onName(v: String) = _state.update { it.copy(name = v, saved = false) }
    fun onEmail(v: String) = _state.update { it.copy(email = v, saved = false) }
    fun onCurrentPassword(v: String) = _state.update { it.copy(currentPassword = v, saved = false) }
    fun onNewPassword(v: String) = _state.update { it.copy(newPassword = v, saved = false) }

    /** Guarda el perfil. Las contraseñas solo se envían si se escribe una nueva. */
    fun save() {
        // This snapshot is taken before launch, so the request uses these values even if the
        // fields change while it runs.
        val s = _state.value
        if (!s.canSave) return
        // Old errors are cleared first so new results never mix with them, and saving true makes
        // canSave false, which blocks a second save.
        _state.update { it.copy(saving = true, saved = false, serverMessage = null, isNetworkError = false, fieldErrors = emptyMap()) }
        viewModelScope.launch {
            // A blank new password sends null for both passwords, so only the name and email
            // change; for example, a current password "abc" with a blank new one is not sent.
            val changingPassword = s.newPassword.isNotBlank()
            when (val r = me.updateProfile(
                name = s.name.trim(),
                email = s.email.trim(),
                password = if (changingPassword) s.newPassword else null,
                currentPassword = if (changingPassword) s.currentPassword else null,
            )) {
                is ApiResult.Success -> _state.update {
                    // Both password fields are emptied after success, so they are not resent on
                    // the next save.
                    it.copy(saving = false, saved = true, currentPassword = "", newPassword = "")
                }
                is ApiResult.Failure -> _state.update {
                    // These field errors are what errorFor reads.
                    it.copy(saving = false, serverMessage = r.message, fieldErrors = r.fieldErrors)
                }
                is ApiResult.NetworkError -> _state.update { it.copy(saving = false, isNetworkError = true) }
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // The flag is set once logout returns, and its result is not checked.
            auth.logout()
            _state.update { it.copy(isSignedOut = true) }
        }
    }
}
