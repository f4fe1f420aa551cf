/*
 * Keeps the registration form as one immutable RegisterUiState in a StateFlow. Each edit handler
 * copies the state and, through clearErrors, drops that field's server errors and the server
 * message. submit takes a snapshot, marks the form as submitting and sends either the company or
 * the individual request, chosen by isCompany. It then writes the outcome back into state. A
 * success only shows a pending notice, and acknowledgePendingNotice must then be called to set
 * isRegistered.
 */
package com.pelranor.guidewave.ui.register

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.repo.AuthRepository
import com.pelranor.guidewave.domain.PickedFile
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RegisterViewModel @Inject constructor(
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Every change goes through update, which retries its copy if the value changed in between, so
     * edits made at the same time are not lost.
     */
    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state.asStateFlow()

    /**
     * Switching mode leaves the other mode's files and errors in state; submit reads only the
     * fields of the chosen mode.
     */
    fun setCompany(isCompany: Boolean) {
        _state.update { it.copy(isCompany = isCompany) }
    }

    /**
     * Both keys are cleared because current.name is sent as name for an individual and as
     * ownerName for a company, so the server may report it under either key.
     */
    fun onNameChange(value: String) = clearErrors("name", "owner_name") { it.copy(name = value) }

    fun onCompanyNameChange(value: String) = clearErrors("company_name") { it.copy(companyName = value) }

    /**
     * Email and phone are trimmed on entry, so the stored value and the request never carry
     * surrounding spaces.
     */
    fun onEmailChange(value: String) = clearErrors("email") { it.copy(email = value.trim()) }

    fun onPasswordChange(value: String) = clearErrors("password") { it.copy(password = value) }

    fun onPhoneChange(value: String) = clearErrors("phone") { it.copy(phone = value.trim()) }

    /**
     * Passing null removes the file but still clears its error.
     */
    fun onNationalIdFrontPicked(file: PickedFile?) =
        clearErrors("national_id_front") { it.copy(nationalIdFront = file) }

    fun onNationalIdBackPicked(file: PickedFile?) =
        clearErrors("national_id_back") { it.copy(nationalIdBack = file) }

    fun onTourismLicensePicked(file: PickedFile?) =
        clearErrors("tourism_license") { it.copy(tourismLicense = file) }

    fun onCommercialRegisterPicked(file: PickedFile?) =
        clearErrors("commercial_register") { it.copy(commercialRegister = file) }

    fun onTaxCardPicked(file: PickedFile?) = clearErrors("tax_card") { it.copy(taxCard = file) }

    fun onTermsAcceptedChange(value: Boolean) {
        _state.update { it.copy(termsAccepted = value) }
    }

    fun submit() {
        // The request is built from this snapshot, so edits made while it runs do not change what
        // is sent.
        val current = _state.value
        if (!current.canSubmit) return

        // The previous outcome is cleared first, so old errors are not shown while the new request
        // is in progress.
        _state.update {
            it.copy(
                isSubmitting = true,
                serverMessage = null,
                isNetworkError = false,
                fieldErrors = emptyMap(),
            )
        }

        // If the ViewModel is cleared, this coroutine is cancelled and no result is written.
        viewModelScope.launch {
            val result = if (current.isCompany) {
                authRepository.registerCompany(
                    companyName = current.companyName,
                    ownerName = current.name,
                    email = current.email,
                    phone = current.phone,
                    password = current.password,
                    commercialRegister = current.commercialRegister!!,
                    taxCard = current.taxCard!!,
                )
            } else {
                authRepository.registerIndividual(
                    name = current.name,
                    email = current.email,
                    phone = current.phone,
                    password = current.password,
                    nationalIdFront = current.nationalIdFront!!,
                    nationalIdBack = current.nationalIdBack!!,
                    tourismLicense = current.tourismLicense!!,
                )
            }

            // Each branch resets isSubmitting, so the form is usable again whatever the outcome.
            when (result) {
                is ApiResult.Success -> _state.update {
                    // Success only raises the notice; isRegistered is set after the user
                    // acknowledges it.
                    it.copy(isSubmitting = false, showPendingNotice = true)
                }
                is ApiResult.Failure -> _state.update {
                    // The server's map replaces fieldErrors wholesale; its keys must match those
                    // passed to clearErrors, such as "email".
                    it.copy(isSubmitting = false, serverMessage = result.message, fieldErrors = result.fieldErrors)
                }
                is ApiResult.NetworkError -> _state.update {
                    // fieldErrors and serverMessage stay empty here because submit cleared them
                    // before sending.
                    it.copy(isSubmitting = false, isNetworkError = true)
                }
            }
        }
    }

    /** Called once the user acknowledges the pending notice. */
    fun acknowledgePendingNotice() {
        _state.update { it.copy(showPendingNotice = false, isRegistered = true) }
    }

    // Editing a field implicitly dismisses its validation error.
    private fun clearErrors(vararg keys: String, block: (RegisterUiState) -> RegisterUiState) {
        // For example, with errors for email and phone, onEmailChange leaves only phone and sets
        // serverMessage to null; keys with no error are ignored.
        _state.update { current ->
            val updated = block(current)
            updated.copy(fieldErrors = current.fieldErrors - keys.toSet(), serverMessage = null)
        }
    }
}
