/*
 * Holds everything the active tour screen shows as one immutable snapshot, and its defaults
 * describe a screen before any tour has loaded.
 */
package com.pelranor.guidewave.ui.tour

import com.pelranor.guidewave.data.api.ListenerDto
import com.pelranor.guidewave.data.api.RaisedHandDto
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.api.TouristLocationDto

data class ActiveTourUiState(
    val tour: TourCreatedDto? = null,
    val listeners: Int = 0,
    val listenerDetails: List<ListenerDto> = emptyList(),
    val touristLocations: List<TouristLocationDto> = emptyList(),
    val raisedHands: List<RaisedHandDto> = emptyList(),
    val speakers: List<Speaker> = emptyList(),
    /** Identities whose speaker action is currently in flight. */
    val speakerActionInFlight: Set<String> = emptySet(),
    val isEnding: Boolean = false,
    /** Whether the tour is paused. */
    val isPaused: Boolean = false,
    val isPauseActionInFlight: Boolean = false,
    val endedSummary: EndedSummary? = null,
    val serverMessage: String? = null,
    val isNetworkError: Boolean = false,
) {
    /**
     * Both derived values stay null until tour is set, and joinCode also needs the nested tour to
     * be non-null.
     */
    val joinUrl: String? get() = tour?.joinUrl
    val joinCode: String? get() = tour?.tour?.joinCode
}
