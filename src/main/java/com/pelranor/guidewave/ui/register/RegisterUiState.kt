package com.pelranor.guidewave.ui.register

import com.pelranor.guidewave.domain.PickedFile

/**
 * UI state for the registration screen.
 */
data class RegisterUiState(
    val isCompany: Boolean = false,
    val name: String = "",            // individual: full name; company: owner name
    val companyName: String = "",
    val email: String = "",
    val password: String = "",
    val phone: String = "",
    // Individual documents
    val nationalIdFront: PickedFile? = null,
    val nationalIdBack: PickedFile? = null,
    val tourismLicense: PickedFile? = null,
    // Company documents
    val commercialRegister: PickedFile? = null,
    val taxCard: PickedFile? = null,
    // Flow state
    val isSubmitting: Boolean = false,
    val serverMessage: String? = null,
    val fieldErrors: Map<String, List<String>> = emptyMap(),
    val isNetworkError: Boolean = false,
    val isRegistered: Boolean = false,
    /** Whether the pending review notice is shown. */
    val showPendingNotice: Boolean = false,
    /** Explicit acceptance of the terms. */
    val termsAccepted: Boolean = false,
) {
    /** True when every field required for the account type is filled in. */
    val canSubmit: Boolean
        get() {
            // No submission while a request is in flight or before the terms are accepted.
            if (isSubmitting || !termsAccepted) return false
            if (name.isBlank() || email.isBlank() || phone.isBlank()) return false
            // Length counts raw characters, so eight spaces pass this check.
            if (password.length < MIN_PASSWORD) return false
            // Only the current account type's documents are required; the other type's fields are
            // ignored whether set or null.
            return if (isCompany) {
                companyName.isNotBlank() && commercialRegister != null && taxCard != null
            } else {
                nationalIdFront != null && nationalIdBack != null && tourismLicense != null
            }
        }

    /**
     * Server error for the name field — the validation-error key
     * depends on the account type (`owner_name` for company).
     */
    fun errorForName(): String? =
        (if (isCompany) "owner_name" else "name").let { fieldErrors[it]?.firstOrNull() }

    /**
     * Only the first server message for a field is shown; an unknown field or an empty list gives
     * null.
     */
    fun errorFor(field: String): String? = fieldErrors[field]?.firstOrNull()

    companion object {
        const val MIN_PASSWORD = 8
    }
}
