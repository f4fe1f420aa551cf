package com.pelranor.guidewave.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelranor.guidewave.R
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.api.TourDto
import com.pelranor.guidewave.domain.TourFormatting
import com.pelranor.guidewave.ui.components.AppCard
import com.pelranor.guidewave.ui.components.ErrorBanner
import com.pelranor.guidewave.ui.components.InitialsAvatar
import com.pelranor.guidewave.ui.components.LoadingButton
import com.pelranor.guidewave.ui.theme.BrandAccent
import com.pelranor.guidewave.ui.theme.BrandDeep
import com.pelranor.guidewave.ui.theme.BrandPrimary
import java.time.ZoneId

@Composable
fun HomeRoute(
    onStart: (TourCreatedDto) -> Unit,
    onLogout: () -> Unit,
    onCompany: () -> Unit,
    onProfile: () -> Unit,
    onSubscription: () -> Unit,
    onReports: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    viewModel: HomeViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A started or rejoined tour is handed over once, then consumed so it doesn't open again.
    LaunchedEffect(state.startedTour) {
        state.startedTour?.let { onStart(it); viewModel.consumeStartedTour() }
    }
    // Signed out here or rejected by the server (401).
    LaunchedEffect(state.isSignedOut) { if (state.isSignedOut) onLogout() }
    val onTitleChange = remember(viewModel) { viewModel::onTitleChange }
    val onStartTour = remember(viewModel) { viewModel::startTour }
    val onRejoin = remember(viewModel) { viewModel::rejoinTour }
    val onRetry = remember(viewModel) { viewModel::refresh }
    val onSignOut = remember(viewModel) { viewModel::signOut }
    HomeScreen(
        state = state,
        onTitleChange = onTitleChange,
        onStartTour = onStartTour,
        onRejoin = onRejoin,
        onRetry = onRetry,
        onSignOut = onSignOut,
        onCompany = onCompany,
        onProfile = onProfile,
        onSubscription = onSubscription,
        onReports = onReports,
        bottomBar = bottomBar,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    state: HomeUiState,
    onTitleChange: (String) -> Unit,
    onStartTour: () -> Unit,
    onRejoin: (String) -> Unit,
    onRetry: () -> Unit,
    onSignOut: () -> Unit,
    onCompany: () -> Unit,
    onProfile: () -> Unit,
    onSubscription: () -> Unit,
    onReports: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding()) {
        Box(Modifier.weight(1f)) {
            if (state.isLoading && state.user == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BrandDeep)
                }
            } else {
                val message = state.serverMessage
                    ?: if (state.isNetworkError) stringResource(R.string.session_error_network) else null
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item { UserHeader(state, onSignOut) }
                    if (message != null) {
                        item {
                            ErrorBanner(message)
                            TextButton(onClick = onRetry) { Text(stringResource(R.string.home_retry)) }
                        }
                    }
                    if (state.isAccountPending) {
                        item { ErrorBanner(stringResource(R.string.home_pending_notice)) }
                    }
                    item { StartCard(state, onTitleChange, onStartTour) }
                    item {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (state.isCompanyOwner) {
                                AssistChip(onClick = onCompany, label = { Text(stringResource(R.string.home_link_company)) })
                            }
                            // Plans belong to guides without a company.
                            if (state.user?.companyId == null) {
                                AssistChip(onClick = onSubscription, label = { Text(stringResource(R.string.home_link_subscription)) })
                            }
                            AssistChip(onClick = onReports, label = { Text(stringResource(R.string.home_link_reports)) })
                            AssistChip(onClick = onProfile, label = { Text(stringResource(R.string.home_link_profile)) })
                        }
                    }
                    item {
                        Text(
                            stringResource(R.string.home_past_tours, state.totalToursCount ?: state.pastTours.size),
                            color = BrandDeep,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    if (state.pastTours.isEmpty()) {
                        item {
                            Text(
                                stringResource(R.string.home_no_tours),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    items(state.pastTours, key = { it.id }) { tour ->
                        PastTourRow(tour, state.rejoiningTourId, onRejoin)
                    }
                }
            }
        }
        bottomBar()
    }
}

@Composable
private fun UserHeader(state: HomeUiState, onSignOut: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        val name = state.user?.name.orEmpty()
        InitialsAvatar(name)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.home_greeting, name),
                color = BrandDeep,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            state.minutesRemaining?.let {
                Text(
                    stringResource(R.string.home_minutes_left, it),
                    color = BrandPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        IconButton(onClick = onSignOut) {
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = stringResource(R.string.home_sign_out))
        }
    }
}

@Composable
private fun StartCard(state: HomeUiState, onTitleChange: (String) -> Unit, onStartTour: () -> Unit) {
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = state.title,
                onValueChange = onTitleChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.home_tour_title)) },
                singleLine = true,
            )
            LoadingButton(
                text = stringResource(R.string.home_start_tour),
                loading = state.isStarting,
                enabled = state.canStartTour,
                onClick = onStartTour,
            )
        }
    }
}

@Composable
private fun PastTourRow(tour: TourDto, rejoiningTourId: String?, onRejoin: (String) -> Unit) {
    val locale = LocalConfiguration.current.locales[0]
    AppCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    tour.title ?: stringResource(R.string.home_untitled_tour),
                    color = BrandDeep,
                    fontWeight = FontWeight.SemiBold,
                )
                TourFormatting.dateTime(tour.startedAt, locale, ZoneId.systemDefault())?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                TourFormatting.durationMinutes(tour.startedAt, tour.endedAt)?.let {
                    Text(
                        stringResource(R.string.home_tour_duration, it),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Paused or live tours can be joined again; one rejoin at a time.
            if (tour.isPaused || tour.status == "paused" || tour.status == "live") {
                if (rejoiningTourId == tour.id) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = BrandAccent)
                } else {
                    OutlinedButton(onClick = { onRejoin(tour.id) }, enabled = rejoiningTourId == null) {
                        Text(stringResource(R.string.home_rejoin))
                    }
                }
            }
        }
    }
}
