/*
 * Renders the live tour map for a guide: a status bar on top, and below it either an OpenStreetMap
 * view centred on the guide's latest fix or a waiting placeholder, with an attribution label and
 * an optional tour status card laid over the map area. Data flows one way, from TourMapUiState and
 * the tourist list into the composables. OsmMap keeps a single MapView across recompositions. Each
 * update animates that view to the fix, clears every overlay and rebuilds the guide marker plus
 * one tinted marker per tourist. Floating buttons drive the same remembered view's controller, and
 * the view is detached when the map leaves composition.
 */
package com.pelranor.guidewave.ui.tour.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.DrawableCompat
import com.pelranor.guidewave.R
import com.pelranor.guidewave.data.api.TouristLocationDto
import com.pelranor.guidewave.data.location.GuideLocation
import com.pelranor.guidewave.ui.components.AppCard
import com.pelranor.guidewave.ui.components.StatusPill
import com.pelranor.guidewave.ui.theme.GuideWaveTheme
import com.pelranor.guidewave.ui.theme.BrandAccent
import com.pelranor.guidewave.ui.theme.BrandDeep
import com.pelranor.guidewave.ui.theme.BrandPrimary
import com.pelranor.guidewave.ui.theme.CardBorderColor
import com.pelranor.guidewave.ui.theme.successColor
import com.pelranor.guidewave.ui.theme.successContainer
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Applied only once, when the remembered MapView is created, so later zoom changes by the user or
 * the buttons are kept until the view is rebuilt.
 */
private const val DEFAULT_ZOOM = 17.0
/**
 * MIN_ZOOM and MAX_ZOOM are passed to XYTileSource as the zoom range the tile source serves.
 */
private const val MIN_ZOOM = 3
private const val MAX_ZOOM = 19
/**
 * Pixel edge of one square tile, given to the tile source so tiles are laid out at this size.
 */
private const val TILE_SIZE_PX = 256

/**
 * Only the map receives touristLocations, so tourist markers appear only while state.fix is
 * non-null. The status card appears when either tourTitle or listeners is given, and its live pill
 * follows state.isPublishing.
 */
@Composable
fun TourMapScreen(
    state: TourMapUiState,
    onRequestPermission: () -> Unit,
    tourTitle: String? = null,
    listeners: Int? = null,
    touristLocations: List<TouristLocationDto> = emptyList(),
) {
    Column(modifier = Modifier.fillMaxSize().background(BrandDeep)) {
        StatusBar(state, onRequestPermission)
        // weight(1f) gives the map area all the height left after the status bar.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // OsmMap returns Unit, so the elvis branch runs only when fix is null; that removes
            // OsmMap from composition and triggers its dispose.
            state.fix?.let { OsmMap(fix = it, touristLocations = touristLocations) }
                ?: WaitingForFix()
            // Declared after the map, so the Box draws the attribution on top of it at the bottom
            // end.
            Text(
                stringResource(R.string.map_attribution),
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .background(Color.White.copy(alpha = 0.7f))
                        .padding(horizontal = 4.dp),
                color = Color.Black.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall,
            )
            // Tour info card overlay at bottom
            if (tourTitle != null || listeners != null) {
                TourStatusCard(
                    title = tourTitle,
                    listeners = listeners,
                    isLive = state.isPublishing,
                    modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(12.dp),
                )
            }
        }
    }
}

/**
 * White 40 dp floating button with a 20 dp icon; description becomes the icon's accessibility
 * content description.
 */
@Composable
private fun MapControlButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier.size(40.dp),
        containerColor = Color.White,
        contentColor = BrandDeep
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * The header row is always shown, and the title and the listener row each appear only when their
 * value is non-null. With listeners null, the divider is omitted too, so a title-only card has no
 * separator.
 */
@Composable
private fun TourStatusCard(
    title: String?,
    listeners: Int?,
    isLive: Boolean,
    modifier: Modifier = Modifier,
) {
    AppCard(
        modifier = modifier,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Kotlin's uppercase() is locale-invariant, so the label is uppercased the same
                // way in every locale.
                Text(
                    text = stringResource(R.string.active_broadcast_label).uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.5.sp,
                )
                if (isLive) {
                    StatusPill(
                        text = stringResource(R.string.tour_live_now),
                        containerColor = successContainer(),
                        contentColor = successColor(),
                    )
                }
            }
            if (title != null) {
                Text(
                    text = title,
                    color = BrandDeep,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            if (listeners != null) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = CardBorderColor,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Groups,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = BrandPrimary,
                    )
                    Spacer(Modifier.width(6.dp))
                    // listeners is passed as the format argument, e.g. 12 fills the count
                    // placeholder of listeners_count.
                    Text(
                        text = stringResource(R.string.listeners_count, listeners),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun StatusBar(
    state: TourMapUiState,
    onRequestPermission: () -> Unit,
) {
    // The when order sets priority: permission missing beats stale, stale beats publishing, and
    // the waiting text is the fallback. A state both stale and publishing therefore shows the
    // stale text in BrandAccent.
    val (text, color) =
        when {
            state.isPermissionMissing -> stringResource(R.string.map_permission_needed) to BrandAccent
            state.isStale -> stringResource(R.string.map_stale) to BrandAccent
            state.isPublishing -> stringResource(R.string.map_publishing) to Color.White
            else -> stringResource(R.string.map_waiting_for_fix) to Color.White.copy(alpha = 0.8f)
        }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot colour checks only isPublishing, so in that stale-and-publishing case the
            // dot uses the success colour while the text uses the accent.
            Box(
                modifier =
                    Modifier
                        .size(8.dp)
                        .background(
                            if (state.isPublishing) successColor() else BrandAccent,
                            CircleShape,
                        ),
            )
            Text(
                text = text,
                color = color,
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Shown only when there is a fix and it carries an accuracy. toInt truncates, so 5.9 m is
        // shown as 5.
        state.fix?.accuracyM?.let { acc ->
            Text(
                text = stringResource(R.string.map_accuracy, acc.toInt()),
                color = Color.White.copy(alpha = 0.6f),
                modifier = Modifier.padding(start = 16.dp, top = 2.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // A server message, when present, is shown in accent colour under the status line whatever
        // the other flags say.
        state.serverMessage?.let { msg ->
            Text(
                text = msg,
                color = BrandAccent,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The permission button appears with the same condition as the top priority message and
        // reuses that string as its label.
        if (state.isPermissionMissing) {
            Button(
                onClick = onRequestPermission,
                modifier = Modifier.padding(top = 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary),
            ) {
                Text(stringResource(R.string.map_permission_needed))
            }
        }
    }
}

/**
 * Fills the map area with the same text the status bar uses as its fallback, shown whenever there
 * is no fix.
 */
@Composable
private fun WaitingForFix() {
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(R.string.map_waiting_for_fix),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The BoxScope receiver lets the control column align to CenterEnd of the enclosing map Box.
 */
@Composable
private fun BoxScope.OsmMap(
    fix: GuideLocation,
    touristLocations: List<TouristLocationDto> = emptyList(),
) {
    val context = LocalContext.current
    // Resolved during composition because stringResource cannot be called inside the
    // non-composable AndroidView update lambda.
    val touristFallbackName = stringResource(R.string.tourist_fallback_name)
    // The map view is created and configured once and kept across recompositions.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(
                XYTileSource(
                    "GuideWave",
                    MIN_ZOOM,
                    MAX_ZOOM,
                    TILE_SIZE_PX,
                    ".png",
                    arrayOf(OsmConfig.tileBaseUrl()),
                    context.getString(R.string.map_attribution),
                ),
            )
            // Enables pinch gestures, alongside the button zoom controls below.
            setMultiTouchControls(true)
            controller.setZoom(DEFAULT_ZOOM)
        }
    }

    // Tinted copy of the default marker drawable, rebuilt only when the accent colour changes.
    val touristAccentArgb = BrandAccent.toArgb()
    // Keyed on the ARGB value so the tinted drawable is rebuilt only when the accent changes.
    // A new drawable from the default icon's constant state, mutated, keeps the tint from leaking
    // into the shared default marker drawable that the guide's marker still uses. If the default
    // icon is null, this is null and tourists fall back to the osmdroid default.
    val touristIcon = remember(touristAccentArgb) {
        // A throwaway Marker is built only to read osmdroid's default marker drawable.
        val base = Marker(mapView).icon
        base?.constantState?.newDrawable()?.let { drawable ->
            DrawableCompat.wrap(drawable.mutate()).also { wrapped ->
                DrawableCompat.setTint(wrapped, touristAccentArgb)
            }
        }
    }

    // Keyed on Unit so it is set up once. When fix goes null and OsmMap is removed, the view is
    // detached, and a later fix builds a fresh MapView that starts again at DEFAULT_ZOOM.
    DisposableEffect(Unit) {
        onDispose { mapView.onDetach() }
    }

    // factory hands over the remembered view instead of creating one. update runs again when the
    // values it captures change. Each run re-animates the camera to the fix, which pulls back a
    // map the user has panned. Clearing overlays first keeps markers from piling up across fixes.
    // Tourist markers are added after the guide's, so they draw above it.
    AndroidView(
        factory = { mapView },
        update = { view ->
            val point = GeoPoint(fix.lat, fix.lng)
            view.controller.animateTo(point)
            view.overlays.clear()
            // Guide's own position with the default osmdroid marker.
            view.overlays.add(
                Marker(view).apply {
                    // Centre-bottom anchoring puts the pin's tip, not its middle, on the
                    // coordinate.
                    position = point
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                },
            )
            // Tourist markers — display only; the title is shown by osmdroid on tap.
            touristLocations.forEach { loc ->
                view.overlays.add(
                    Marker(view).apply {
                        // Each tourist gets its own Marker built from its own lat and lng.
                        position = GeoPoint(loc.lat, loc.lng)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        // ifBlank also catches whitespace-only names, e.g. a name of two spaces
                        // shows touristFallbackName.
                        title = loc.name.ifBlank { touristFallbackName }
                        // icon is only set when not null; null keeps the osmdroid default drawable
                        touristIcon?.let { icon = it }
                    },
                )
            }
            view.invalidate()
        },
        modifier = Modifier.fillMaxSize(),
    )
    // Floating Material 3 controls for zoom / re-centre.
    Column(
        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Zoom steps go through the same controller as the camera moves, so the shared view keeps
        // the new zoom until OsmMap is rebuilt.
        MapControlButton(
            icon = Icons.Filled.Add,
            description = stringResource(R.string.map_zoom_in),
            onClick = { mapView.controller.zoomIn() },
        )
        MapControlButton(
            icon = Icons.Filled.Remove,
            description = stringResource(R.string.map_zoom_out),
            onClick = { mapView.controller.zoomOut() },
        )
        // The lambda is recreated on each composition, so it captures the latest fix rather than
        // the one present when the view was created.
        MapControlButton(
            icon = Icons.Filled.MyLocation,
            description = stringResource(R.string.recenter),
            onClick = { mapView.controller.animateTo(GeoPoint(fix.lat, fix.lng)) },
        )
    }
}

/**
 * Supplies a fix with an accuracy, so this preview takes the map branch and shows the 5 m accuracy
 * line.
 */
@Preview(showBackground = true)
@Composable
private fun MapStatusPreviewPublishing() {
    GuideWaveTheme {
        TourMapScreen(
            state =
                TourMapUiState(
                    publishedCount = 1,
                    fix =
                        GuideLocation(
                            lat = 40.4168,
                            lng = -3.7038,
                            accuracyM = 5f,
                        ),
                ),
            onRequestPermission = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun MapStatusPreviewStale() {
    // Stale with no fix: the status bar shows the stale text in accent, and the map area shows the
    // waiting placeholder.
    GuideWaveTheme {
        TourMapScreen(
            state = TourMapUiState(isStale = true, publishedCount = 1),
            onRequestPermission = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun MapStatusPreviewPermission() {
    // Exercises the top priority branch, which shows the permission message and the request
    // button.
    GuideWaveTheme {
        TourMapScreen(
            state = TourMapUiState(isPermissionMissing = true),
            onRequestPermission = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun MapStatusPreviewEn() {
    // No fix is given, so the map area shows the waiting placeholder and no accuracy line appears.
    GuideWaveTheme {
        TourMapScreen(
            state = TourMapUiState(publishedCount = 1),
            onRequestPermission = {},
        )
    }
}
