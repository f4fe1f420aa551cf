/*
 * Shows RegisterScreen in a 360 by 800 dp preview with name, company, email, password and phone
 * filled in, with every callback a no-op lambda so input does nothing.
 */
package com.pelranor.guidewave.ui.register

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, widthDp = 360, heightDp = 800)
@Composable
private fun RegisterScreenPreviewFilled() {
    // Only the listed fields are set, and all other RegisterUiState properties keep their
    // defaults.
    RegisterScreen(
        state = RegisterUiState(
            name = "أحمد منصور",
            companyName = "شركة النيل للسياحة",
            email = "ahmed@example.com",
            password = "secret12",
            phone = "01001234567",
        ),
        onNameChange = {},
        onCompanyChange = {},
        onEmailChange = {},
        onPasswordChange = {},
        onPhoneChange = {},
        onPickDocument = {},
        onTermsAcceptedChange = {},
        onRegisterClick = {},
        onBackToLogin = {},
        onPendingNoticeDismiss = {},
    )
}
