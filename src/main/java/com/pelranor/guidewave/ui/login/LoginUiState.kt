package com.pelranor.guidewave.ui.login

/**
 * UI state for the sign-in screen.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isSubmitting: Boolean = false,
    val serverMessage: String? = null,
    val fieldErrors: Map<String, List<String>> = emptyMap(),
    val isNetworkError: Boolean = false,
    /** Set once the token is stored; the route then leaves for home. */
    val isSignedIn: Boolean = false,
) {
    /** Both fields filled in and no request in flight. */
    val canSubmit: Boolean get() = !isSubmitting && email.isNotBlank() && password.isNotEmpty()

    /** First server message for [field], or null. */
    fun errorFor(field: String): String? = fieldErrors[field]?.firstOrNull()
}
