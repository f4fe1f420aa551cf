/*
 * Renders the sign-in form from a LoginUiState and forwards edits and the submit tap to
 * LoginViewModel through LoginRoute. LoginRoute collects the view model's state, wires its methods
 * into the stateless LoginScreen, and navigates home when the state reports a stored sign-in. The
 * two register buttons navigate directly without touching the view model. LoginScreen only reads
 * state: the field errors, the banner text and the button's enabled and loading flags all come
 * from the state object.
 */
package com.pelranor.guidewave.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelranor.guidewave.R
import com.pelranor.guidewave.ui.components.ErrorBanner
import com.pelranor.guidewave.ui.components.LoadingButton
import com.pelranor.guidewave.ui.theme.BrandDeep

@Composable
fun LoginRoute(
    onHome: () -> Unit,
    onRegisterIndividual: () -> Unit,
    onRegisterCompany: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background are picked up as the latest value on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Leaves once the token is stored; pending accounts go home too.
    LaunchedEffect(state.isSignedIn) { if (state.isSignedIn) onHome() }
    // Remembering the bound references per view model keeps the same function instances across
    // recompositions, so these parameters compare equal between state changes.
    val onEmailChange = remember(viewModel) { viewModel::onEmailChange }
    val onPasswordChange = remember(viewModel) { viewModel::onPasswordChange }
    val onSubmit = remember(viewModel) { viewModel::submit }
    LoginScreen(
        state = state,
        onEmailChange = onEmailChange,
        onPasswordChange = onPasswordChange,
        onSubmit = onSubmit,
        onRegisterIndividual = onRegisterIndividual,
        onRegisterCompany = onRegisterCompany,
    )
}

@Composable
fun LoginScreen(
    state: LoginUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onRegisterIndividual: () -> Unit,
    onRegisterCompany: () -> Unit,
) {
    // imePadding sits before verticalScroll so the scroll viewport shrinks above the keyboard. The
    // padding comes after it so the 24.dp inset scrolls with the content instead of clipping it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.login_title),
            color = BrandDeep,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // Only the first message per field is shown: fieldErrors of email to [taken, invalid]
        // displays taken. With no error the supporting slot is null and takes no space.
        val emailError = state.errorFor("email")
        OutlinedTextField(
            value = state.email,
            onValueChange = onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.session_email)) },
            singleLine = true,
            isError = emailError != null,
            supportingText = emailError?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        val passwordError = state.errorFor("password")
        // The field is masked and gets a password keyboard; the view model stores its value as
        // typed, without trimming.
        OutlinedTextField(
            value = state.password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.session_password)) },
            singleLine = true,
            isError = passwordError != null,
            supportingText = passwordError?.let { { Text(it) } },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // The server's message wins over the generic network text.
        val message = state.serverMessage ?: if (state.isNetworkError) stringResource(R.string.session_error_network) else null
        // For example, serverMessage null and isNetworkError true gives the network string, while
        // both unset leave message null and show no banner.
        if (message != null) ErrorBanner(message)
        // canSubmit disables the button while a request is in flight, the email is blank or the
        // password is empty; a password of two spaces still counts as filled.
        LoadingButton(
            text = stringResource(R.string.login_submit),
            loading = state.isSubmitting,
            enabled = state.canSubmit,
            onClick = onSubmit,
        )
        TextButton(onClick = onRegisterIndividual, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.login_register_individual))
        }
        TextButton(onClick = onRegisterCompany, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.login_register_company))
        }
    }
}
