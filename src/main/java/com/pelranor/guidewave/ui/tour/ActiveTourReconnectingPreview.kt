/*
 * Previews ActiveTourScreen while reconnecting: live() is copied with connection set to
 * RECONNECTING, so only that field differs from the live preview's broadcast state.
 */
package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelranor.guidewave.service.ConnectionState
import com.pelranor.guidewave.ui.theme.GuideWaveTheme

@Preview(name = "جولة نشطة - إعادة اتصال (RTL)", showBackground = true, locale = "ar", widthDp = 390, heightDp = 844)
@Composable
private fun ActiveTourReconnectingPreview() {
    GuideWaveTheme {
        // Its six callbacks are empty lambdas.
        ActiveTourScreen(
            previewState(remaining = 12),
            live().copy(connection = ConnectionState.RECONNECTING),
            false,
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}
