package com.pelranor.guidewave.ui.register

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, widthDp = 360, heightDp = 800)
@Composable
private fun RegisterScreenPreviewErrors() {
    // Sets a screen-level serverMessage and a fieldErrors entry under the "email" key together, so
    // both error displays show at once. isCompany and companyName keep their RegisterUiState defaults.
    RegisterScreen(
        state = RegisterUiState(
            name = "منى صلاح",
            email = "mona@example.com",
            password = "secret12",
            phone = "01001234567",
            serverMessage = "البيانات المدخلة غير صحيحة.",
            fieldErrors = mapOf("email" to listOf("هذا البريد مستخدم بالفعل.")),
        ),
        onNameChange = { },
        onCompanyChange = { },
        onEmailChange = { },
        onPasswordChange = { },
        onPhoneChange = { },
        onPickDocument = { },
        onTermsAcceptedChange = { },
        onRegisterClick = { },
        onBackToLogin = { },
        onPendingNoticeDismiss = { },
    )
}
