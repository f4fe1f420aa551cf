/*
 * Shows the account form backed by ProfileViewModel. ProfileRoute collects the view model's state,
 * hands its handlers to the stateless ProfileScreen and navigates away once the state reports a
 * sign-out. ProfileScreen swaps the whole form for a spinner while loading; otherwise it lays out
 * name, email and the two password fields through ProfileField, each showing the error the state
 * returns for its key. Save and sign-out only call the view model, and their outcome comes back as
 * saved, error or isSignedOut flags in a later state.
 */
package com.pelranor.guidewave.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelranor.guidewave.R
import com.pelranor.guidewave.ui.components.ErrorBanner
import com.pelranor.guidewave.ui.components.LoadingButton
import com.pelranor.guidewave.ui.components.ScreenHeader
import com.pelranor.guidewave.ui.theme.BrandDeep
import com.pelranor.guidewave.ui.theme.successColor

/** The account screen: name, email, password change and sign out. */
@Composable
fun ProfileRoute(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Leaves for sign-in once the view model has logged out.
    LaunchedEffect(state.isSignedOut) { if (state.isSignedOut) onLogout() }
    // The route passes the view model's methods as bound references, so every edit and action
    // changes state only through the view model.
    ProfileScreen(
        state = state,
        onBack = onBack,
        onName = viewModel::onName,
        onEmail = viewModel::onEmail,
        onCurrentPassword = viewModel::onCurrentPassword,
        onNewPassword = viewModel::onNewPassword,
        onSave = viewModel::save,
        onSignOut = viewModel::signOut,
        bottomBar = bottomBar,
    )
}

@Composable
fun ProfileScreen(
    state: ProfileUiState,
    onBack: () -> Unit,
    onName: (String) -> Unit,
    onEmail: (String) -> Unit,
    onCurrentPassword: (String) -> Unit,
    onNewPassword: (String) -> Unit,
    onSave: () -> Unit,
    onSignOut: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
) {
    // imePadding on the outer column lifts the header, form and bottom bar above the keyboard
    // together. The weighted Box takes whatever height the header and bottom bar leave.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        ScreenHeader(stringResource(R.string.profile_title), onBack)
        Box(Modifier.weight(1f)) {
            // While loading, the form is not composed at all, so no field can be edited until
            // loading clears.
            if (state.loading) {
                CircularProgressIndicator(modifier = Modifier.padding(24.dp), color = BrandDeep)
            } else {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ProfileField(state.name, onName, stringResource(R.string.profile_name), state.errorFor("name"))
                    ProfileField(
                        state.email, onEmail, stringResource(R.string.profile_email), state.errorFor("email"),
                        keyboardType = KeyboardType.Email,
                    )
                    Text(
                        stringResource(R.string.profile_change_password),
                        color = BrandDeep,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    ProfileField(
                        state.currentPassword, onCurrentPassword, stringResource(R.string.profile_current_password),
                        state.errorFor("current_password"), password = true,
                    )
                    // The new password reports under the password key and the current one under
                    // current_password, so a server error map keyed that way lands on the right
                    // field.
                    ProfileField(
                        state.newPassword, onNewPassword, stringResource(R.string.profile_new_password),
                        state.errorFor("password"), password = true,
                    )
                    // Each banner is independent: a server message and the network flag together
                    // show two banners.
                    state.serverMessage?.let { ErrorBanner(it) }
                    if (state.isNetworkError) ErrorBanner(stringResource(R.string.error_network))
                    if (state.saved) {
                        Text(stringResource(R.string.profile_saved), color = successColor())
                    }
                    // The button shows its loading state while saving; whether it can be pressed
                    // comes entirely from canSave.
                    LoadingButton(
                        stringResource(R.string.profile_save),
                        loading = state.saving, enabled = state.canSave, onClick = onSave,
                    )
                    // Signing out only calls the view model; navigation waits for isSignedOut in
                    // the route.
                    OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.profile_sign_out), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
        // Placed outside the weighted Box, the bottom bar never scrolls and stays pinned below the
        // form. The default draws nothing.
        bottomBar()
    }
}

/**
 * The password flag overrides keyboardType: password = true with KeyboardType.Email still gets a
 * password keyboard and masked text. A null error leaves the field unmarked, with no supporting
 * text.
 */
@Composable
private fun ProfileField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    error: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        singleLine = true,
    )
}
