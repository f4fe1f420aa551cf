package com.pelranor.guidewave.ui.tour

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelranor.guidewave.R
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.ui.components.BottomNavItem
import com.pelranor.guidewave.ui.components.GuideWaveBottomNav
import com.pelranor.guidewave.ui.theme.BrandDeep
import com.pelranor.guidewave.ui.tour.map.TourMapScreen
import com.pelranor.guidewave.ui.tour.map.TourMapViewModel

/**
 * The active-tour surface: the guide's broadcast screen and tour map behind
 * a bottom navigation bar.
 *
 * - [ActiveTourViewModel] attaches the [created] bundle.
 * - [BroadcastViewModel] runs the mute/permission/rationale state machine.
 * - [TourMapViewModel] publishes the guide's location once it is granted.
 *
 * Until the tour has ended, back presses are ignored.
 */
@Composable
fun ActiveTourRoute(
    created: TourCreatedDto,
    onEnd: () -> Unit,
    viewModel: ActiveTourViewModel = hiltViewModel(),
    broadcastViewModel: BroadcastViewModel = hiltViewModel(),
    mapViewModel: TourMapViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val broadcast by broadcastViewModel.state.collectAsStateWithLifecycle()
    val permissionDenied by broadcastViewModel.isPermissionDenied.collectAsStateWithLifecycle()
    val rationaleVisible by broadcastViewModel.isRationaleVisible.collectAsStateWithLifecycle()
    val mapState by mapViewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Location permission: on grant the map starts publishing the guide's
    // location. Either way the optional NEARBY_WIFI_DEVICES permission is
    // requested afterwards.
    val nearbyWifiLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* result ignored: the permission is optional */ }
    // Launchers are declared in reverse order of the request chain (Wi-Fi, location, Bluetooth,
    // mic) because each result callback calls the next one, and a local val must be declared
    // before a lambda can refer to it.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            mapViewModel.start(created.tour.id)
        } else {
            mapViewModel.onPermissionDenied()
        }
        // The Wi-Fi request comes after the location result whether or not location was granted,
        // so only one permission dialog is open at a time.
        ensureNearbyWifiPermission(nearbyWifiLauncher, context)
    }

    // Bluetooth permission: granted or not, continue with location publishing.
    val bluetoothLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Location publishing continues whatever the Bluetooth result, so a denial there does not
        // stop the map.
        ensureLocationPublishing(mapViewModel, created, locationLauncher, context, nearbyWifiLauncher)
    }

    // Mic permission, requested from the rationale dialog. Whatever the
    // result, the remaining Bluetooth and location gates follow.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        broadcastViewModel.onPermissionResult(granted)
        // The mic result is recorded before the chain moves on to Bluetooth, location and Wi-Fi.
        ensureBluetoothRouting(bluetoothLauncher, context, mapViewModel, created, locationLauncher, nearbyWifiLauncher)
    }

    // Keyed on the tour id, so a different tour attaches again and reruns the permission checks;
    // recompositions with the same id do not.
    LaunchedEffect(created.tour.id) {
        viewModel.attach(created)
        val alreadyGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // With the mic already granted, no mic dialog opens, so the chain has to be started here.
        broadcastViewModel.onMicNeeded(alreadyGranted)
        // With the mic already granted, go straight on to the Bluetooth and
        // location gates.
        if (alreadyGranted) ensureBluetoothRouting(bluetoothLauncher, context, mapViewModel, created, locationLauncher, nearbyWifiLauncher)
    }
    // Keyed on Unit, so detach and map stop run only when the route leaves composition, not when
    // the tour id changes.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.detach()
            mapViewModel.stop()
        }
    }
    // Until the tour has ended, back presses do nothing.
    BackHandler(enabled = state.endedSummary == null) { /* no-op */ }

    // Held with remember, so the tab goes back to broadcast if the activity is recreated.
    var selected by remember { mutableStateOf(TAB_BROADCAST) }
    // Whether the pause muted the mic, so resuming leaves a mute the guide chose alone.
    var mutedByPause by remember { mutableStateOf(false) }
    val items = listOf(
        BottomNavItem(TAB_BROADCAST, R.string.nav_broadcast, Icons.Filled.Mic),
        BottomNavItem(TAB_MAP, R.string.nav_map, Icons.Filled.Map),
        BottomNavItem(TAB_ROSTER, R.string.nav_roster, Icons.Filled.Groups, enabled = false),
        BottomNavItem(TAB_ACCOUNT, R.string.nav_account, Icons.Filled.Settings, enabled = false),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandDeep),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Any key other than TAB_BROADCAST shows the map; roster and account are created with
            // enabled = false.
            when (selected) {
                TAB_BROADCAST -> ActiveTourScreen(
                    state = state,
                    broadcast = broadcast,
                    permissionDenied = permissionDenied,
                    onToggleMute = broadcastViewModel::toggleMute,
                    onApproveSpeaker = viewModel::approveSpeaker,
                    onRevokeSpeaker = viewModel::revokeSpeaker,
                    onTogglePause = {
                        if (state.isPaused) {
                            viewModel.resumeTour()
                            // Resuming unmutes the mic only if the pause muted it.
                            if (mutedByPause && broadcast.isMuted) broadcastViewModel.toggleMute()
                            mutedByPause = false
                        } else {
                            // Mute is toggled only when the mic is unmuted, so pausing an already
                            // muted broadcast leaves it muted.
                            viewModel.pauseTour()
                            // Pausing mutes the mic.
                            mutedByPause = !broadcast.isMuted
                            if (!broadcast.isMuted) broadcastViewModel.toggleMute()
                        }
                    },
                    onToggleLocalMode = broadcastViewModel::toggleLocalMode,
                    onEndTour = viewModel::endTour,
                )
                else -> TourMapScreen(
                    state = mapState,
                    // Asks for the location permission again when the guide
                    // taps share.
                    onRequestPermission = { locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION) },
                    tourTitle = state.tour?.tour?.title,
                    listeners = state.listeners,
                    touristLocations = state.touristLocations,
                )
            }
        }
        GuideWaveBottomNav(
            items = items,
            currentRoute = selected,
            onNavigate = { selected = it },
        )
    }

    // The rationale records acceptance before launching the mic request; the result arrives in
    // permissionLauncher.
    if (rationaleVisible) {
        AlertDialog(
            onDismissRequest = broadcastViewModel::onRationaleDismissed,
            confirmButton = {
                TextButton(onClick = {
                    broadcastViewModel.onRationaleAccepted()
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }) { Text(stringResource(R.string.mic_rationale_continue)) }
            },
            dismissButton = {
                TextButton(onClick = { broadcastViewModel.onRationaleDismissed() }) {
                    Text(stringResource(R.string.mic_rationale_cancel))
                }
            },
            title = { Text(stringResource(R.string.permission_request_title)) },
            text = { Text(stringResource(R.string.permission_mic_rationale_body)) },
        )
    }

    val summary = state.endedSummary
    if (summary != null) {
        // Runs once each time the summary dialog enters composition, so the broadcast stops as
        // soon as the tour has ended.
        LaunchedEffect(Unit) { broadcastViewModel.stop() }
        AlertDialog(
            onDismissRequest = onEnd,
            confirmButton = {
                TextButton(onClick = onEnd) {
                    Text(stringResource(R.string.tour_ended_done))
                }
            },
            title = { Text(stringResource(R.string.tour_ended_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.tour_ended_summary,
                        summary.durationMinutes,
                        summary.peakParticipants,
                    ),
                )
            },
        )
    }

    // A server message means the tour cannot continue: stop the broadcast.
    LaunchedEffect(state.serverMessage) {
        // Reruns for each new message value; the null check skips the first composition and any
        // cleared message.
        if (state.serverMessage != null) broadcastViewModel.stop()
    }
}

/** Whether the fine-location runtime permission is already granted. */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Whether `NEARBY_WIFI_DEVICES` is granted — a runtime permission only from
 * API 33 up, so it is treated as granted on older devices.
 */
private fun hasNearbyWifiPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.NEARBY_WIFI_DEVICES,
        ) == PackageManager.PERMISSION_GRANTED

private fun ensureNearbyWifiPermission(
    nearbyWifiLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
) {
    // Below API 33 this never launches, because the permission counts as granted.
    if (!hasNearbyWifiPermission(context)) {
        nearbyWifiLauncher.launch(Manifest.permission.NEARBY_WIFI_DEVICES)
    }
}

/**
 * Starts location publishing when the permission is held, otherwise
 * requests it.
 */
private fun ensureLocationPublishing(
    mapViewModel: TourMapViewModel,
    created: TourCreatedDto,
    locationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    nearbyWifiLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // When location is already held, no result callback will fire, so publishing starts here and
    // the Wi-Fi step is reached directly.
    if (hasLocationPermission(context)) {
        mapViewModel.start(created.tour.id)
        ensureNearbyWifiPermission(nearbyWifiLauncher, context)
    } else {
        locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

/** Whether the Bluetooth runtime permission is already granted. Treated as
 * granted below API 31, where it is not a runtime permission. */
private fun hasBluetoothPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Requests Bluetooth when it is missing; once it is held, continues with
 * location publishing. Used by the mic permission result and the initial
 * check when the mic is already granted.
 */
private fun ensureBluetoothRouting(
    bluetoothLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    mapViewModel: TourMapViewModel,
    created: TourCreatedDto,
    locationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    nearbyWifiLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Below API 31 this always goes straight to location publishing.
    if (hasBluetoothPermission(context)) {
        ensureLocationPublishing(mapViewModel, created, locationLauncher, context, nearbyWifiLauncher)
    } else {
        bluetoothLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }
}

/**
 * These keys are shared by the nav items and the when branch above, so changing one string breaks
 * tab selection.
 */
private const val TAB_BROADCAST = "broadcast"
private const val TAB_MAP = "map"
private const val TAB_ROSTER = "roster"
private const val TAB_ACCOUNT = "account"
