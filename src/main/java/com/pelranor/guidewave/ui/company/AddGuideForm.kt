/*
 * Holds the add-guide form's inputs, submit progress and per-field error lists as immutable state.
 */
package com.pelranor.guidewave.ui.company

data class AddGuideForm(
    val isOpen: Boolean = false,
    val name: String = "",
    val email: String = "",
    val password: String = "",
    val isSubmitting: Boolean = false,
    val serverMessage: String? = null,
    val fieldErrors: Map<String, List<String>> = emptyMap(),
) {
    /**
     * False during submission, with a blank name or email, or a password under 8 characters.
     */
    val canSubmit: Boolean
        get() = !isSubmitting && name.isNotBlank() && email.isNotBlank() && password.length >= MIN_PASSWORD

    fun errorFor(field: String): String? = fieldErrors[field]?.firstOrNull()

    companion object { const val MIN_PASSWORD = 8 }
}
