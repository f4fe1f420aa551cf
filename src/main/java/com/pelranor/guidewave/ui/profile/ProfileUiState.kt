/*
 * Holds the profile screen's immutable state, from which every change is made as a copy.
 */
package com.pelranor.guidewave.ui.profile

data class ProfileUiState(
    val loading: Boolean = true,
    val name: String = "",
    val email: String = "",
    val currentPassword: String = "",
    val newPassword: String = "",
    val saving: Boolean = false,
    val saved: Boolean = false,
    val serverMessage: String? = null,
    val isNetworkError: Boolean = false,
    val fieldErrors: Map<String, List<String>> = emptyMap(),
    val isSignedOut: Boolean = false,
) {
    /**
     * Only the first message for a field is shown, and this is null when that field has none.
     */
    fun errorFor(field: String) = fieldErrors[field]?.firstOrNull()
    /**
     * This is false while a save runs, when the name or email is blank, or when a new password is
     * typed without the current one.
     */
    val canSave: Boolean
        get() = !saving && name.isNotBlank() && email.isNotBlank() &&
            (newPassword.isBlank() || currentPassword.isNotBlank())
}
