/*
 * Lays out the guide's running-tour controls as one scrolling column over the brand background,
 * taking everything it draws from the two state objects it is given and sending every tap out
 * through callbacks. It keeps no state of its own beyond the scroll position and the remembered QR
 * bitmaps. Small private helpers draw notices, person rows and pixel-sharp QR codes, and map
 * connection and failover states to string resources. previewState and live build the sample
 * inputs that the preview objects pass in.
 */
package com.pelranor.guidewave.ui.tour

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelranor.guidewave.R
import com.pelranor.guidewave.data.api.ListenerDto
import com.pelranor.guidewave.data.api.RaisedHandDto
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.api.TourDto
import com.pelranor.guidewave.domain.QrEncoder
import com.pelranor.guidewave.service.BroadcastState
import com.pelranor.guidewave.service.ConnectionState
import com.pelranor.guidewave.service.localnet.FailoverState
import com.pelranor.guidewave.service.localnet.LocalNetworkState
import com.pelranor.guidewave.service.localnet.isLocalAudioNeeded
import com.pelranor.guidewave.ui.components.AppCard
import com.pelranor.guidewave.ui.components.ErrorBanner
import com.pelranor.guidewave.ui.components.InitialsAvatar
import com.pelranor.guidewave.ui.components.LoadingButton
import com.pelranor.guidewave.ui.components.StatusPill
import com.pelranor.guidewave.ui.theme.BrandAccent
import com.pelranor.guidewave.ui.theme.BrandDeep
import com.pelranor.guidewave.ui.theme.DangerColor
import com.pelranor.guidewave.ui.theme.successColor
import com.pelranor.guidewave.ui.theme.successContainer

/**
 * The guide's control screen for the running tour: join code and QR, broadcast state, pause,
 * local mode, listeners, raised hands and speakers, and the end button. Stateless; the route
 * feeds it [ActiveTourUiState] and [BroadcastState].
 */
@Composable
fun ActiveTourScreen(
    state: ActiveTourUiState,
    broadcast: BroadcastState,
    permissionDenied: Boolean,
    onToggleMute: () -> Unit,
    onApproveSpeaker: (RaisedHandDto) -> Unit,
    onRevokeSpeaker: (String) -> Unit,
    onTogglePause: () -> Unit,
    onToggleLocalMode: () -> Unit,
    onEndTour: () -> Unit,
) {
    // verticalScroll comes before padding, so the 16 dp inset belongs to the scrolled content and
    // scrolls with it rather than framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandDeep)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title takes weight 1f so it fills whatever width the status pill leaves; if the tour
        // or its inner tour is null, the untitled string stands in.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                state.tour?.tour?.title ?: stringResource(R.string.active_tour_untitled),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // Only LIVE gets the success colours; every other state, RECONNECTING included, shares
            // the accent colour, with the container at 20% alpha.
            val live = broadcast.connection == ConnectionState.LIVE
            StatusPill(
                text = stringResource(connectionLabel(broadcast.connection)),
                containerColor = if (live) successContainer() else BrandAccent.copy(alpha = 0.2f),
                contentColor = if (live) successColor() else BrandAccent,
            )
        }

        // Messages: the server's, the network's, the broadcast's and the mic permission's.
        state.serverMessage?.let { ErrorBanner(it) }
        if (state.isNetworkError) ErrorBanner(stringResource(R.string.active_tour_network_error))
        broadcast.errorMessage?.let { ErrorBanner(it) }
        if (permissionDenied) ErrorBanner(stringResource(R.string.active_tour_mic_denied))
        // Interruption, focus loss and failover are drawn as accent-coloured notices rather than
        // error banners; each flag is tested on its own, so several can show at once.
        if (broadcast.isInterrupted) Notice(stringResource(R.string.active_tour_interrupted))
        if (broadcast.isFocusLost) Notice(stringResource(R.string.active_tour_focus_lost))
        // CLOUD_ACTIVE is the normal state and gets no notice; any other failover state shows its
        // label, e.g. LOCAL_ACTIVE shows the local string.
        if (broadcast.failover != FailoverState.CLOUD_ACTIVE) {
            Notice(stringResource(failoverLabel(broadcast.failover)))
        }

        AppCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.active_tour_join_code_label), style = MaterialTheme.typography.labelMedium)
                // A missing join code gives empty text rather than no text, so the card keeps its
                // shape; the QR under it appears only when joinUrl is non-null.
                Text(
                    state.joinCode.orEmpty(),
                    style = MaterialTheme.typography.headlineMedium,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    color = BrandDeep,
                )
                state.joinUrl?.let { QrImage(it, stringResource(R.string.active_tour_join_qr)) }
            }
        }

        // The label flips on broadcast.isMuted, and the callback carries no value, so whoever
        // handles it works out the new mute state.
        OutlinedButton(onClick = onToggleMute, modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(if (broadcast.isMuted) R.string.active_tour_unmute else R.string.active_tour_mute),
                color = Color.White,
            )
        }
        // Pause and resume share one callback; state.isPaused picks the label and
        // isPauseActionInFlight goes to LoadingButton as its loading flag.
        LoadingButton(
            text = stringResource(if (state.isPaused) R.string.active_tour_resume else R.string.active_tour_pause),
            loading = state.isPauseActionInFlight,
            onClick = onTogglePause,
        )

        AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.active_tour_local_mode), modifier = Modifier.weight(1f))
                    // The switch is checked whenever the failover state needs local audio.
                    // onCheckedChange drops the new value and only calls onToggleLocalMode, so the
                    // switch moves only once the broadcast state it reads has changed.
                    Switch(
                        checked = broadcast.failover.isLocalAudioNeeded,
                        onCheckedChange = { onToggleLocalMode() },
                    )
                }
                // Hotspot details follow the local network state: Active shows the SSID, the
                // password and a Wi-Fi join QR, Starting and Failed show one line each (a null
                // errorReason formats as empty), and any other state adds nothing.
                when (val network = broadcast.localNetwork) {
                    is LocalNetworkState.Active -> {
                        Text(stringResource(R.string.active_tour_hotspot_ssid, network.credentials.ssid))
                        Text(stringResource(R.string.active_tour_hotspot_password, network.credentials.password))
                        QrImage(
                            network.credentials.toWifiQrPayload(),
                            stringResource(R.string.active_tour_wifi_qr),
                            Modifier.align(Alignment.CenterHorizontally),
                        )
                    }
                    is LocalNetworkState.Starting -> Text(stringResource(R.string.active_tour_hotspot_starting))
                    is LocalNetworkState.Failed -> Text(
                        stringResource(R.string.active_tour_hotspot_failed, network.errorReason.orEmpty()),
                        color = DangerColor,
                    )
                    else -> Unit
                }
            }
        }

        AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                // The heading count is state.listeners, a number kept apart from listenerDetails;
                // the rows come from listenerDetails with an empty action slot.
                Text(stringResource(R.string.listeners_count, state.listeners), fontWeight = FontWeight.SemiBold)
                state.listenerDetails.forEach { PersonRow(it.name) {} }
            }
        }

        AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.active_tour_raised_hands), fontWeight = FontWeight.SemiBold)
                // An empty list shows the no-hands line. Each approve button passes the whole
                // RaisedHandDto and is disabled while that identity is in speakerActionInFlight,
                // so a second tap can't go out until the first action clears.
                if (state.raisedHands.isEmpty()) Text(stringResource(R.string.active_tour_no_hands))
                state.raisedHands.forEach { hand ->
                    PersonRow(hand.name) {
                        TextButton(
                            onClick = { onApproveSpeaker(hand) },
                            enabled = hand.identity !in state.speakerActionInFlight,
                        ) { Text(stringResource(R.string.active_tour_approve)) }
                    }
                }
                Spacer(Modifier.size(8.dp))
                Text(stringResource(R.string.active_tour_speakers), fontWeight = FontWeight.SemiBold)
                // Revoke passes only the identity string and checks the same in-flight set as
                // approve, so one person's approve and revoke buttons are disabled together; an
                // empty speaker list shows only the heading.
                state.speakers.forEach { speaker ->
                    PersonRow(speaker.name) {
                        TextButton(
                            onClick = { onRevokeSpeaker(speaker.identity) },
                            enabled = speaker.identity !in state.speakerActionInFlight,
                        ) { Text(stringResource(R.string.active_tour_revoke)) }
                    }
                }
            }
        }

        // End is disabled once endedSummary is set and shows loading while isEnding is true, in
        // the danger colour.
        LoadingButton(
            text = stringResource(R.string.active_tour_end),
            loading = state.isEnding,
            enabled = state.endedSummary == null,
            onClick = onEndTour,
            colors = ButtonDefaults.buttonColors(containerColor = DangerColor),
        )
    }
}

/**
 * Plain accent-coloured text, lighter than ErrorBanner, used for the interrupted, focus-lost and
 * failover notices.
 */
@Composable
private fun Notice(text: String) {
    Text(text, color = BrandAccent, style = MaterialTheme.typography.bodyMedium)
}

/**
 * One person line: the avatar, then the name filling the middle with weight 1f, then the caller's
 * action slot; an empty lambda, as in the listener list, leaves that slot blank.
 */
@Composable
private fun PersonRow(name: String, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // A blank name gives the avatar a question mark, while the name text beside it stays
        // blank.
        InitialsAvatar(name = name.ifBlank { "?" })
        Spacer(Modifier.width(10.dp))
        Text(name, modifier = Modifier.weight(1f))
        action()
    }
}

/** A QR code of [content], drawn pixel-sharp at 200 dp. */
@Composable
private fun QrImage(content: String, description: String, modifier: Modifier = Modifier) {
    // The size is first turned into whole pixels for the current density, so the encoder draws at
    // the screen's real resolution; at density 2.5, 200 dp gives 500 px.
    val sizePx = with(LocalDensity.current) { 200.dp.roundToPx() }
    // The bitmap survives recomposition and is encoded again only when the content or the pixel
    // size changes, such as after a density change.
    val bitmap = remember(content, sizePx) { QrEncoder.encode(content, sizePx).asImageBitmap() }
    // The top padding sits inside the 200 dp size, so the bitmap is scaled down a little;
    // FilterQuality.None keeps the module edges hard instead of blurred.
    Image(
        bitmap = bitmap,
        contentDescription = description,
        modifier = modifier.size(200.dp).padding(top = 8.dp),
        filterQuality = FilterQuality.None,
    )
}

/**
 * Each connection state has its own label resource; the when has no else branch, so a new
 * ConnectionState value will not compile until it gets a label here.
 */
private fun connectionLabel(connection: ConnectionState): Int = when (connection) {
    ConnectionState.IDLE -> R.string.active_tour_conn_idle
    ConnectionState.CONNECTING -> R.string.active_tour_conn_connecting
    ConnectionState.LIVE -> R.string.active_tour_conn_live
    ConnectionState.RECONNECTING -> R.string.active_tour_conn_reconnecting
    ConnectionState.DISCONNECTED -> R.string.active_tour_conn_disconnected
}

/**
 * CLOUD_ACTIVE shares the degraded label, but the screen's only call is guarded so it never asks
 * for CLOUD_ACTIVE.
 */
private fun failoverLabel(failover: FailoverState): Int = when (failover) {
    FailoverState.CLOUD_ACTIVE, FailoverState.DEGRADED -> R.string.active_tour_failover_degraded
    FailoverState.LOCAL_BRINGUP -> R.string.active_tour_failover_bringup
    FailoverState.LOCAL_ACTIVE -> R.string.active_tour_failover_local
    FailoverState.FAILBACK_PROBE -> R.string.active_tour_failover_probe
}

/** Preview data: a live tour with [participants] listeners and [remaining] raised hands. */
internal fun previewState(participants: Int = 12, remaining: Int = 0): ActiveTourUiState {
    // Listener names cycle through these five, so with 12 participants index 7 takes 7 % 5 = 2,
    // the third name, and identities run from l0 to l11.
    val names = listOf("Amira Haddad", "Luca Bianchi", "Mei Tanaka", "Omar Said", "Sofia Ruiz")
    val listeners = List(participants) { ListenerDto("l$it", names[it % names.size]) }
    // Raised hands are the first remaining listeners, and the last listener is also the only
    // speaker; with 0 participants the speaker list is empty, and a remaining above participants
    // yields every listener.
    return ActiveTourUiState(
        tour = TourCreatedDto(
            tour = TourDto(id = "preview", title = "Old Town Walk", status = "live", joinCode = "K7P2QX", participantsCount = participants),
            joinUrl = "https://guidewave.example/join/K7P2QX",
            livekitUrl = "wss://livekit.example",
            guideToken = "preview",
            room = "tour-preview",
        ),
        listeners = participants,
        listenerDetails = listeners,
        raisedHands = listeners.take(remaining).map { RaisedHandDto(it.identity, it.name) },
        speakers = listOfNotNull(listeners.lastOrNull()?.let { Speaker(it.identity, it.name) }),
    )
}

/** Preview data: a live, unmuted cloud broadcast. */
internal fun live(): BroadcastState = BroadcastState(tourId = "preview", connection = ConnectionState.LIVE)
