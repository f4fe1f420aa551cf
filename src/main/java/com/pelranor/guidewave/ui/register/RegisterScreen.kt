/*
 * Drives registration for either an individual or a company account through RegisterViewModel.
 * RegisterRoute tells the view model which kind to build and opens the system document picker for
 * a named field. It reads the chosen file and routes it by field name to the matching view-model
 * handler, remembering which field's pick failed. RegisterScreen renders the form from
 * RegisterUiState: company accounts get a company name and two documents, individuals get three
 * identity and licence documents, and each row shows its file name and any error. When the state
 * asks for it, a pending-review dialog appears, and acknowledging it goes back to the view model.
 */
package com.pelranor.guidewave.ui.register

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelranor.guidewave.R
import com.pelranor.guidewave.domain.PickedFile
import com.pelranor.guidewave.ui.components.AppCard
import com.pelranor.guidewave.ui.components.ErrorBanner
import com.pelranor.guidewave.ui.components.LoadingButton
import com.pelranor.guidewave.ui.components.ScreenHeader
import com.pelranor.guidewave.ui.theme.BrandDeep
import kotlinx.coroutines.launch

@Composable
fun RegisterRoute(
    company: Boolean,
    onCreated: () -> Unit,
    onBack: () -> Unit,
    viewModel: RegisterViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on company, so the view model is told once on first composition and again only if the
    // argument changes.
    LaunchedEffect(company) { viewModel.setCompany(company) }
    // Leaves once the pending-review notice has been acknowledged.
    LaunchedEffect(state.isRegistered) { if (state.isRegistered) onCreated() }

    val context = LocalContext.current
    // This scope is cancelled when the route leaves composition, which also cancels any file read
    // still in progress.
    val scope = rememberCoroutineScope()
    // The document field the system picker was opened for, and the one whose pick could not be used.
    var pickingField by rememberSaveable { mutableStateOf<String?>(null) }
    // Both values are saveable because the picker runs in another activity. If this one is
    // recreated meanwhile, the field name survives to route the result.
    var unreadableDocument by rememberSaveable { mutableStateOf<String?>(null) }
    // OpenDocument returns a null Uri on cancel. The pending field is read and cleared first, so a
    // later result is never routed to a stale field.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val field = pickingField
        pickingField = null
        // A cancelled pick keeps whatever file was there.
        if (field == null || uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // null: unreadable, empty or too large — show the error and keep the old file.
            val file = readPickedFile(context, uri)
            // Any successful read clears the marker, even for a different field: tax_card failing
            // and then a good commercial_register pick removes the tax_card message.
            unreadableDocument = if (file == null) field else null
            if (file != null) viewModel.onDocumentPicked(field, file)
        }
    }

    // onPickDocument must store pickingField before launching the picker, because the result
    // callback reads it to know which handler gets the file.
    RegisterScreen(
        state = state,
        onNameChange = viewModel::onNameChange,
        onCompanyChange = viewModel::onCompanyNameChange,
        onEmailChange = viewModel::onEmailChange,
        onPasswordChange = viewModel::onPasswordChange,
        onPhoneChange = viewModel::onPhoneChange,
        onPickDocument = { field ->
            pickingField = field
            picker.launch(ACCEPTED_DOCUMENT_TYPES)
        },
        onTermsAcceptedChange = viewModel::onTermsAcceptedChange,
        onRegisterClick = viewModel::submit,
        onBackToLogin = onBack,
        onPendingNoticeDismiss = viewModel::acknowledgePendingNotice,
        unreadableDocument = unreadableDocument,
    )
}

/**
 * Field names here must match the keys in RegisterScreen's document list. Any name not listed,
 * tax_card among them, goes to onTaxCardPicked.
 */
private fun RegisterViewModel.onDocumentPicked(field: String, file: PickedFile) = when (field) {
    "national_id_front" -> onNationalIdFrontPicked(file)
    "national_id_back" -> onNationalIdBackPicked(file)
    "tourism_license" -> onTourismLicensePicked(file)
    "commercial_register" -> onCommercialRegisterPicked(file)
    else -> onTaxCardPicked(file)
}

@Composable
fun RegisterScreen(
    state: RegisterUiState,
    onNameChange: (String) -> Unit,
    onCompanyChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPickDocument: (String) -> Unit,
    onTermsAcceptedChange: (Boolean) -> Unit,
    onRegisterClick: () -> Unit,
    onBackToLogin: () -> Unit,
    onPendingNoticeDismiss: () -> Unit,
    unreadableDocument: String? = null,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding(),
    ) {
        ScreenHeader(
            stringResource(if (state.isCompany) R.string.register_company_title else R.string.register_individual_title),
            onBackToLogin,
        )
        // The weighted column takes the height left under the header and scrolls on its own, so
        // the header stays fixed.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Company accounts add a company name field above the name, which is then labelled as
            // the owner's.
            if (state.isCompany) {
                RegisterField(state.companyName, onCompanyChange, R.string.register_company_name, state.errorFor("company_name"))
            }
            RegisterField(
                state.name,
                onNameChange,
                if (state.isCompany) R.string.register_owner_name else R.string.register_name,
                state.errorForName(),
            )
            RegisterField(state.email, onEmailChange, R.string.session_email, state.errorFor("email"), KeyboardType.Email)
            RegisterField(state.phone, onPhoneChange, R.string.register_phone, state.errorFor("phone"), KeyboardType.Phone)
            // With no server error, the supporting slot shows the minimum-length hint built from
            // MIN_PASSWORD. isError is tied to the server error alone, so the hint is not drawn in
            // the error colour.
            RegisterField(
                state.password,
                onPasswordChange,
                R.string.session_password,
                state.errorFor("password") ?: stringResource(R.string.register_password_hint, RegisterUiState.MIN_PASSWORD),
                KeyboardType.Password,
                isError = state.errorFor("password") != null,
            )

            // Each key serves three roles: the fieldErrors lookup, the picker's pending field and
            // the dispatch in onDocumentPicked. A company form shows the commercial register and
            // tax card; an individual form shows the two ID sides and the tourism licence.
            val documents = if (state.isCompany) {
                listOf(
                    Triple("commercial_register", R.string.register_commercial_register, state.commercialRegister),
                    Triple("tax_card", R.string.register_tax_card, state.taxCard),
                )
            } else {
                listOf(
                    Triple("national_id_front", R.string.register_national_id_front, state.nationalIdFront),
                    Triple("national_id_back", R.string.register_national_id_back, state.nationalIdBack),
                    Triple("tourism_license", R.string.register_tourism_license, state.tourismLicense),
                )
            }
            // A server error for the field takes precedence over the local unreadable-file
            // message, so the latter appears only when the server reported nothing for that key.
            documents.forEach { (field, label, file) ->
                DocumentRow(
                    label = stringResource(label),
                    file = file,
                    error = state.errorFor(field)
                        ?: if (unreadableDocument == field) stringResource(R.string.register_document_unreadable) else null,
                    onPick = { onPickDocument(field) },
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = state.termsAccepted, onCheckedChange = onTermsAcceptedChange)
                Text(stringResource(R.string.register_terms), style = MaterialTheme.typography.bodyMedium)
            }

            // Same precedence as on sign-in: a server message hides the generic network text, and
            // with neither there is no banner.
            val message = state.serverMessage
                ?: if (state.isNetworkError) stringResource(R.string.session_error_network) else null
            if (message != null) ErrorBanner(message)
            // The enabled state comes only from canSubmit on the state, and the spinner only from
            // isSubmitting.
            LoadingButton(
                text = stringResource(R.string.register_submit),
                loading = state.isSubmitting,
                enabled = state.canSubmit,
                onClick = onRegisterClick,
            )
        }
    }

    // Tapping outside the dialog and pressing continue both call acknowledgePendingNotice, so
    // either way leads to the same acknowledgement.
    if (state.showPendingNotice) {
        AlertDialog(
            onDismissRequest = onPendingNoticeDismiss,
            title = { Text(stringResource(R.string.register_pending_title)) },
            text = { Text(stringResource(R.string.register_pending_body)) },
            confirmButton = {
                TextButton(onClick = onPendingNoticeDismiss) { Text(stringResource(R.string.register_pending_continue)) }
            },
        )
    }
}

/**
 * isError defaults to having supporting text but can be overridden, letting a hint fill the slot
 * without the error look. A Password keyboard type also masks the text.
 */
@Composable
private fun RegisterField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    supporting: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = supporting != null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
        isError = isError,
        supportingText = supporting?.let { { Text(it) } },
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/**
 * The text column takes the row's spare width so the button keeps its size. A long filename is cut
 * to one line with an ellipsis, and the button reads choose or replace depending on whether a file
 * is set.
 */
@Composable
private fun DocumentRow(label: String, file: PickedFile?, error: String?, onPick: () -> Unit) {
    AppCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, color = BrandDeep, style = MaterialTheme.typography.titleSmall)
                Text(
                    file?.filename ?: stringResource(R.string.register_no_file),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            OutlinedButton(onClick = onPick) {
                Text(stringResource(if (file == null) R.string.register_choose_file else R.string.register_replace_file))
            }
        }
    }
}
