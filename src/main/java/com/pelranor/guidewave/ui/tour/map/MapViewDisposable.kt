package com.pelranor.guidewave.ui.tour.map

import androidx.compose.runtime.DisposableEffectResult

import org.osmdroid.views.MapView

/**
 * A [DisposableEffectResult] that tears the [MapView] down when the
 * `DisposableEffect` leaves composition (or its key changes).
 */
class MapViewDisposable(private val mapView: MapView) : DisposableEffectResult {
    /**
     * Compose calls this once per effect run, including before the effect restarts on a key
     * change.
     */
    override fun dispose() {
        // Detach the map's overlays and tile provider.
        mapView.onDetach()
    }
}
