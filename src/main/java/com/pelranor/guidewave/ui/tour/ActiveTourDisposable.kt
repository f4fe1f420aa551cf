/*
 * Tears down an active tour: on dispose it detaches the tour view model first, then stops the map
 * view model.
 */
package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.DisposableEffectResult

import com.pelranor.guidewave.ui.tour.map.TourMapViewModel

class ActiveTourDisposable(
    private val viewModel: ActiveTourViewModel,
    private val mapViewModel: TourMapViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.detach()
        mapViewModel.stop()
    }
}
