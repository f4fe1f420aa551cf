package com.pelranor.guidewave.ui.tour.map

import com.pelranor.guidewave.data.location.GuideLocation

/**
 * UI state for the tour map.
 *
 * @param fix               the most recent own GPS fix, or `null` until the first
 *                          fix arrives.
 * @param publishedCount    how many `POST /location` calls have succeeded — shown as a
 *                          "publishing" indicator.
 * @param isPermissionMissing true when location permission was denied; drives the
 *                          prompt.
 * @param isStale            true when the last publish failed (tour ended, server
 *                          error or server unreachable).
 * @param serverMessage      server-supplied reason text when the tour has ended.
 */
data class TourMapUiState(
    val fix: GuideLocation? = null,
    val publishedCount: Int = 0,
    val isPermissionMissing: Boolean = false,
    val isStale: Boolean = false,
    val serverMessage: String? = null,
) {
    /**
     * Whether the guide is actively broadcasting: at least one fix was published
     * and the state is not stale.
     */
    val isPublishing: Boolean get() = publishedCount > 0 && !isStale
}
