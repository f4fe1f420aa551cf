/*
 * Renders the company management screen: the guide limit, the company summary, the guide roster
 * with enable and disable switches, and a dialog for adding a guide. CompanyRoute collects
 * CompanyUiState from the view model and passes it, together with the view model's methods as
 * callbacks, to the stateless CompanyScreen. CompanyScreen builds one scrolling list from that
 * state and shows two dialogs over it: the add-guide dialog, which opens and closes through
 * state.addGuide, and a disable confirmation held in local state. Turning off an active guide
 * needs that confirmation before onToggleGuide runs, while turning a guide on calls it at once.
 * The previews at the end build their data with previewState and differ only in locale and
 * remaining count.
 */
package com.pelranor.guidewave.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelranor.guidewave.R
import com.pelranor.guidewave.data.api.CompanySummaryDto
import com.pelranor.guidewave.data.api.GuideActivityDto
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.UsageDto
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.domain.SessionState
import com.pelranor.guidewave.ui.components.AppCard
import com.pelranor.guidewave.ui.components.ErrorBanner
import com.pelranor.guidewave.ui.components.InitialsAvatar
import com.pelranor.guidewave.ui.components.ScreenHeader
import com.pelranor.guidewave.ui.components.StatusPill
import com.pelranor.guidewave.ui.theme.BrandAccent
import com.pelranor.guidewave.ui.theme.BrandDeep
import com.pelranor.guidewave.ui.theme.BrandPrimary
import com.pelranor.guidewave.ui.theme.GuideWaveTheme
import com.pelranor.guidewave.ui.theme.successColor
import com.pelranor.guidewave.ui.theme.successContainer

/** The company screen: stats, guides roster, and user toggling. */
@Composable
fun CompanyRoute(
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    viewModel: CompanyViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // stops updating while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Each method reference is remembered per view model instance, so recompositions caused by new
    // state pass the same lambda objects down and do not create new callbacks.
    val onRefresh = remember(viewModel) { viewModel::refresh }
    val onOpenAddGuide = remember(viewModel) { viewModel::openAddGuide }
    val onCloseAddGuide = remember(viewModel) { viewModel::closeAddGuide }
    val onNameChange = remember(viewModel) { viewModel::onNameChange }
    val onEmailChange = remember(viewModel) { viewModel::onEmailChange }
    val onPasswordChange = remember(viewModel) { viewModel::onPasswordChange }
    val onSubmitGuide = remember(viewModel) { viewModel::submitGuide }
    val onToggleGuide = remember(viewModel) { viewModel::toggleGuide }
    // bottomBar is passed through as bottomNav; every other argument is either the collected state
    // or one of the callbacks remembered above.
    CompanyScreen(
        state = state,
        onBack = onBack,
        onRefresh = onRefresh,
        onOpenAddGuide = onOpenAddGuide,
        onCloseAddGuide = onCloseAddGuide,
        onNameChange = onNameChange,
        onEmailChange = onEmailChange,
        onPasswordChange = onPasswordChange,
        onSubmitGuide = onSubmitGuide,
        onToggleGuide = onToggleGuide,
        bottomNav = bottomBar,
    )
}

/**
 * All screen data comes from state and all events leave through the callbacks; the only local
 * state is which guide is waiting for disable confirmation, and it resets to null after a confirm,
 * a cancel or a dismiss.
 */
@Composable
fun CompanyScreen(
    state: CompanyUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenAddGuide: () -> Unit,
    onCloseAddGuide: () -> Unit,
    onNameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmitGuide: () -> Unit,
    onToggleGuide: (UserDto) -> Unit,
    bottomNav: @Composable () -> Unit = {},
) {
    // The guide awaiting disable confirmation, held locally in this composable.
    var confirmingDisable by remember { mutableStateOf<UserDto?>(null) }

    // imePadding lifts the content above the soft keyboard. The column stacks a fixed header, the
    // weighted list and the bottom navigation.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header's back action calls onBack directly; the view model is not involved.
        ScreenHeader(stringResource(R.string.company_summary), onBack)
        // weight(1f) gives the list only the height left after the header and bottomNav, so the
        // bottom navigation is not pushed off screen when the list is long.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Guide limit banner; hidden when guide usage is unknown or zero.
            val used = state.guidesUsed
            // The banner needs a known used count and a positive total. For example, used 3 with
            // remaining null gives a total of 3 and shows the banner, but used 0 with remaining 0
            // gives 0 and hides it, which also keeps GuidesLimitBanner from dividing by zero.
            val remaining = state.guidesRemaining
            if (used != null && (used + (remaining ?: 0)) > 0) {
                item { GuidesLimitBanner(state) }
            }
            // Company summary items.
            state.summary?.let { summary ->
                item { SummaryCard(summary) }
                // Per-guide activity follows the totals card; both items appear only after a
                // summary has loaded.
                item { SummaryStats(summary) }
            }
            // Guides header with the add-guide affordance + its remaining hint.
            item { GuidesHeader(state, onOpenAddGuide) }
            // Server feedback message, if any.
            state.serverMessage?.let { message -> item { ServerMessageCard(message) } }
            // The retry card sits above the roster and does not replace it, so guides already in
            // state stay visible after a failed refresh.
            if (state.isNetworkError) {
                item { NetworkErrorCard(onRefresh) }
            }
            // The spinner appears only while the first load has no guides yet; a refresh with
            // guides already present keeps showing the rows. If loading has finished and the list
            // is still empty, the empty message appears instead, even together with the network
            // error card.
            if (state.isLoading && state.guides.isEmpty()) {
                item { GuidesLoading() }
            } else if (state.guides.isEmpty()) {
                item { GuidesEmpty() }
            } else {
                // Keying rows by guide id keeps each row's identity across updates; LazyColumn
                // rejects duplicate keys, so ids must be unique in state.guides. The toggle
                // handler sends an active guide to the confirmation dialog and enables an inactive
                // guide right away.
                items(state.guides, key = { it.id }) { guide ->
                    GuideRow(
                        guide = guide,
                        toursCount = state.toursFor(guide.id),
                        isToggling = guide.id in state.togglingGuideIds,
                        onToggle = {
                            if (guide.isActive) confirmingDisable = guide else onToggleGuide(guide)
                        },
                    )
                }
            }
        }
        // bottomNav is outside the LazyColumn, so it does not scroll with the list.
        bottomNav()
    }

    // Add-guide dialog.
    if (state.addGuide.isOpen) {
        // Dismissing the dialog with the cancel button, a tap outside it or the back key calls
        // onCloseAddGuide. The dialog leaves the composition only when the view model's state
        // reports it as closed.
        AddGuideDialog(
            form = state.addGuide,
            onDismiss = onCloseAddGuide,
            onNameChange = onNameChange,
            onEmailChange = onEmailChange,
            onPasswordChange = onPasswordChange,
            onSubmit = onSubmitGuide,
        )
    }

    // Disable-user confirmation.
    confirmingDisable?.let { guide ->
        AlertDialog(
            onDismissRequest = { confirmingDisable = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDisable = null
                    onToggleGuide(guide)
                }) { ConfirmDisableLabel() }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDisable = null }) { CancelLabel() }
            },
            title = { Text(guide.name) },
            text = { ConfirmDisableMessage() },
        )
    }
}

/**
 * Shows the roster title, the used-guide count, an add button and one hint line about remaining
 * slots. The button stays clickable when canAddGuide is false; only its container colour changes.
 */
@Composable
private fun GuidesHeader(state: CompanyUiState, onOpenAddGuide: () -> Unit) {
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    stringResource(R.string.guides),
                    color = BrandDeep,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The used-count line is omitted while guidesUsed is unknown.
                state.guidesUsed?.let { used ->
                    Text(
                        stringResource(R.string.guides_used, used),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Add-guide button, greyed out when no further guide can be added.
            FloatingActionButton(
                onClick = onOpenAddGuide,
                modifier = Modifier.size(44.dp),
                containerColor = if (state.canAddGuide) BrandAccent else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = Color.White,
            ) { Text("+", fontWeight = FontWeight.Bold) }
        }
        // Remaining-slots hint directly under the header: the explicit limit message when
        // exhausted, otherwise the live "N remaining" count (hidden when unknown).
        val hint = when {
            // The limit message takes priority over the count: canAddGuide false shows the limit
            // text whatever the remaining value is; canAddGuide true with remaining 2 shows the "2
            // remaining" text; canAddGuide true with remaining null shows no hint.
            !state.canAddGuide -> stringResource(R.string.guides_limit_reached)
            // The !! reads guidesRemaining again right after the null check in the branch
            // condition.
            state.guidesRemaining != null ->
                stringResource(R.string.guides_remaining, state.guidesRemaining!!)
            else -> null
        }
        // The hint is tinted with the error colour exactly when it is the limit message, because
        // that message is chosen only when canAddGuide is false.
        hint?.let { line ->
            Text(
                line,
                modifier = Modifier.padding(top = 6.dp),
                color = if (state.canAddGuide) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Draws one guide as a card. Inactive guides get muted colours for the avatar, name and status
 * pill, and the trailing control is either the toggle switch or a spinner.
 */
@Composable
private fun GuideRow(
    guide: UserDto,
    toursCount: Int?,
    isToggling: Boolean,
    onToggle: () -> Unit,
) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar uses the brand colour at 12% alpha as its background for active guides
            // and the surface variant colour for disabled ones.
            InitialsAvatar(
                name = guide.name,
                containerColor = if (guide.isActive) BrandPrimary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = if (guide.isActive) BrandPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The name is dimmed when the guide is disabled; the email below always uses the
                // muted colour.
                Text(
                    guide.name,
                    color = if (guide.isActive) BrandDeep else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    guide.email,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The pill's text and colours both depend on isActive, so the label and the
                    // tint always agree.
                    StatusPill(
                        text = stringResource(if (guide.isActive) R.string.guide_active_label else R.string.guide_disabled_label),
                        containerColor = if (guide.isActive) successContainer() else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (guide.isActive) successColor() else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A null count hides the tours text; the screen passes the summary's count for this guide.
                    toursCount?.let { count ->
                        Text(
                            stringResource(R.string.guide_tours_count, count),
                            modifier = Modifier.padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // While a toggle is in flight the spinner replaces the switch, so a second toggle
            // cannot be started from this row. The screen passes true while the guide's id is in
            // togglingGuideIds.
            if (isToggling) {
                // The 20 dp spinner with a thin stroke takes roughly the space of the switch while
                // the request runs.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                // checked always reflects guide.isActive from state. The new value passed to
                // onCheckedChange is ignored, so the switch moves only after the view model
                // publishes the updated guide.
                Switch(
                    checked = guide.isActive,
                    onCheckedChange = { onToggle() },
                    colors = SwitchDefaults.colors(checkedTrackColor = BrandPrimary),
                )
            }
        }
    }
}

/**
 * The fields are bound to the form held in state, and each keystroke goes to the view model.
 * Per-field errors are looked up by the keys "name", "email" and "password", so those strings must
 * match the keys the form stores errors under.
 */
@Composable
private fun AddGuideDialog(
    form: AddGuideForm,
    onDismiss: () -> Unit,
    onNameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // The submit button is enabled only when form.canSubmit is true. Its label comes from
    // AddGuideSubmitLabel, which swaps the text for a spinner while the request is being
    // submitted.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onSubmit, enabled = form.canSubmit) { AddGuideSubmitLabel(form) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { CancelLabel() }
        },
        title = { AddGuideTitle() },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A null error leaves isError false and passes null as supportingText, so the
                // field shows no supporting line.
                val nameError = form.errorFor("name")
                OutlinedTextField(
                    value = form.name,
                    onValueChange = onNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { NameLabel() },
                    isError = nameError != null,
                    supportingText = nameError?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // The email keyboard type only changes the soft keyboard layout; the view model
                // checks the address.
                val emailError = form.errorFor("email")
                OutlinedTextField(
                    value = form.email,
                    onValueChange = onEmailChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { EmailLabel() },
                    isError = emailError != null,
                    supportingText = emailError?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // The password field is masked and its IME action is Done, the last of the three
                // fields.
                val passwordError = form.errorFor("password")
                OutlinedTextField(
                    value = form.password,
                    onValueChange = onPasswordChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { PasswordLabel() },
                    isError = passwordError != null,
                    supportingText = passwordError?.let { { Text(it) } },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                )
                // This form-level server message belongs to the dialog and is separate from
                // state.serverMessage, which is shown in the list.
                form.serverMessage?.let { message ->
                    Spacer(Modifier.height(10.dp))
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Shows used against total guide slots, where total is used plus remaining. For example, used 3
 * with remaining 2 shows 3 of 5 and progress 0.6; with remaining 0 it shows 3 of 3, progress 1.0,
 * and the bar turns to the error colour when canAddGuide is false.
 */
@Composable
private fun GuidesLimitBanner(state: CompanyUiState) {
    // CompanyScreen shows this banner only when guidesUsed is non-null and the total is positive,
    // so the fallbacks to 0 do not change what is drawn there.
    val used = state.guidesUsed ?: 0
    val total = used + (state.guidesRemaining ?: 0)
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                stringResource(R.string.guides_limit_banner, used, total),
                color = BrandDeep,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // The progress lambda is evaluated during drawing; it divides by total, which the
            // caller's condition keeps above zero.
            LinearProgressIndicator(
                progress = { used.toFloat() / total },
                modifier = Modifier.fillMaxWidth(),
                color = if (state.canAddGuide) BrandPrimary else MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Two counters share the row equally through weight(1f) on each column.
 */
@Composable
private fun SummaryCard(summary: CompanySummaryDto) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            SummaryNumber(stringResource(R.string.company_total_tours), summary.totalTours, Modifier.weight(1f))
            SummaryNumber(stringResource(R.string.company_active_tours), summary.activeTours, Modifier.weight(1f))
        }
    }
}

/**
 * The number is drawn above its label; the modifier is taken from the caller so the row can weight
 * each column.
 */
@Composable
private fun SummaryNumber(label: String, value: Int, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(value.toString(), color = BrandPrimary, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** Per-guide activity from the summary. */
@Composable
private fun SummaryStats(summary: CompanySummaryDto) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                stringResource(R.string.company_guide_activity),
                color = BrandDeep,
                style = MaterialTheme.typography.titleSmall,
            )
            // With an empty activity list only this text is shown, because the forEach below then
            // draws no rows.
            if (summary.guides.isEmpty()) {
                Text(
                    stringResource(R.string.company_no_activity),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Each row shows a name and tour count taken from the summary's own activity entries,
            // not from state.guides, so the two lists can differ.
            summary.guides.forEach { activity ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(activity.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        stringResource(R.string.guide_tours_count, activity.toursCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Server messages use the shared ErrorBanner so they look like the error banners elsewhere in the
 * app.
 */
@Composable
private fun ServerMessageCard(message: String) {
    ErrorBanner(message)
}

/**
 * Retry is wired by CompanyScreen to onRefresh, which reloads through the view model.
 */
@Composable
private fun NetworkErrorCard(onRetry: () -> Unit) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.error_network),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The text takes the weighted space, so the retry button keeps its natural width at
            // the end of the row.
            TextButton(onClick = onRetry) { Text(stringResource(R.string.company_retry)) }
        }
    }
}

/**
 * The spinner is centred in a full-width box with 24 dp padding, so it sits in the middle of the
 * list area.
 */
@Composable
private fun GuidesLoading() {
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Shown only when loading has finished and the guide list is empty.
 */
@Composable
private fun GuidesEmpty() {
    Text(
        stringResource(R.string.guides_empty),
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * These small label composables let the dialogs pass text slots without repeating stringResource
 * calls.
 */
@Composable
private fun ConfirmDisableLabel() = Text(stringResource(R.string.guide_disable_confirm))

@Composable
private fun CancelLabel() = Text(stringResource(R.string.company_cancel))

@Composable
private fun ConfirmDisableMessage() = Text(stringResource(R.string.guide_disable_message))

/** A spinner replaces the label while the request runs. */
@Composable
private fun AddGuideSubmitLabel(form: AddGuideForm) {
    // While isSubmitting is true the label becomes an 18 dp spinner; whether the button can be
    // clicked still depends only on form.canSubmit.
    if (form.isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text(stringResource(R.string.add_guide_submit))
    }
}

@Composable
private fun AddGuideTitle() = Text(stringResource(R.string.add_guide_title))

@Composable
private fun NameLabel() = Text(stringResource(R.string.add_guide_name))

@Composable
private fun EmailLabel() = Text(stringResource(R.string.add_guide_email))

/**
 * The password label is formatted with AddGuideForm.MIN_PASSWORD, so the minimum length shown to
 * the user always matches that constant.
 */
@Composable
private fun PasswordLabel() = Text(stringResource(R.string.add_guide_password, AddGuideForm.MIN_PASSWORD))

// --- Previews (bilingual, several states, built from previewState()) ---

@Preview(name = "Company — Arabic, guides + add control", locale = "ar", showBackground = true)
@Composable
private fun CompanyPreviewAr() {
    // Arabic locale preview of the default state: three guides, one of them disabled, with two
    // guide slots remaining.
    GuideWaveTheme(darkTheme = false) {
        CompanyScreen(
            state = previewState(),
            onBack = {},
            onRefresh = {},
            onOpenAddGuide = {},
            onCloseAddGuide = {},
            onNameChange = {},
            onEmailChange = {},
            onPasswordChange = {},
            onSubmitGuide = {},
            onToggleGuide = {},
            bottomNav = {},
        )
    }
}

/**
 * Passing 0 remaining makes the banner show 3 of 3 with a full bar; the colours and the header
 * hint then follow whatever canAddGuide the state reports.
 */
@Preview(name = "Company — Arabic, guides limit reached", locale = "ar", showBackground = true)
@Composable
private fun CompanyPreviewLimit() {
    GuideWaveTheme(darkTheme = false) {
        CompanyScreen(
            state = previewState(guidesRemaining = 0),
            onBack = {},
            onRefresh = {},
            onOpenAddGuide = {},
            onCloseAddGuide = {},
            onNameChange = {},
            onEmailChange = {},
            onPasswordChange = {},
            onSubmitGuide = {},
            onToggleGuide = {},
            bottomNav = {},
        )
    }
}

/**
 * Renders the same zero-remaining state as the limit preview.
 */
@Preview(name = "Company — Arabic, add refused (429)", locale = "ar", showBackground = true)
@Composable
private fun CompanyPreviewAddRefused() {
    GuideWaveTheme(darkTheme = false) {
        CompanyScreen(
            state = previewState(guidesRemaining = 0),
            onBack = {},
            onRefresh = {},
            onOpenAddGuide = {},
            onCloseAddGuide = {},
            onNameChange = {},
            onEmailChange = {},
            onPasswordChange = {},
            onSubmitGuide = {},
            onToggleGuide = {},
            bottomNav = {},
        )
    }
}

/**
 * English locale preview of the default state, for comparing the layout with the Arabic previews.
 */
@Preview(name = "Company — English, guides", locale = "en", showBackground = true)
@Composable
private fun CompanyPreviewEn() {
    GuideWaveTheme(darkTheme = false) {
        CompanyScreen(
            state = previewState(),
            onBack = {},
            onRefresh = {},
            onOpenAddGuide = {},
            onCloseAddGuide = {},
            onNameChange = {},
            onEmailChange = {},
            onPasswordChange = {},
            onSubmitGuide = {},
            onToggleGuide = {},
            bottomNav = {},
        )
    }
}

/**
 * Each guide's id matches an activity entry's id in the summary, and the third guide is inactive,
 * so one row shows the disabled styling. With the default of 2 remaining, the banner's total is 5.
 */
private fun previewState(guidesRemaining: Int? = 2) = CompanyUiState(
    isLoading = false,
    guides = listOf(
        UserDto(11L, "منى صلاح", "mona@example.com", SessionState.ACCOUNT_COMPANY_GUIDE, 3L, true),
        UserDto(12L, "خالد عبد الله", "khaled@example.com", SessionState.ACCOUNT_COMPANY_GUIDE, 3L, true),
        UserDto(13L, "يوسف إبراهيم", "youssef@example.com", SessionState.ACCOUNT_COMPANY_GUIDE, 3L, false),
    ),
    summary = CompanySummaryDto(
        totalTours = 148,
        activeTours = 2,
        guides = listOf(
            GuideActivityDto(11L, "منى صلاح", 62, "2026-07-16T12:15:00+03:00"),
            GuideActivityDto(12L, "خالد عبد الله", 74, "2026-07-17T09:30:00+03:00"),
            GuideActivityDto(13L, "يوسف إبراهيم", 12, "2026-05-02T11:00:00+03:00"),
        ),
    ),
    subscription = SubscriptionDto(
        period = "2026-07",
        plan = null,
        // 3 guides used; the remaining count comes from the parameter.
        usage = UsageDto(
            180,
            extraMinutesPurchased = 420,
            guidesUsed = 3,
            guidesRemaining = guidesRemaining,
        ),
        canStartTour = true,
    ),
)
