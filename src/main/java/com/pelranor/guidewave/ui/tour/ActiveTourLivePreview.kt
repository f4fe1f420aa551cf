/*
 * Previews ActiveTourScreen with previewState at remaining = 3 and the unmodified live() broadcast
 * state, in the Arabic right-to-left locale.
 */
package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelranor.guidewave.ui.theme.GuideWaveTheme

@Preview(name = "جولة نشطة - بث حي (RTL)", showBackground = true, locale = "ar", widthDp = 390, heightDp = 844)
@Composable
private fun ActiveTourLivePreview() {
    GuideWaveTheme {
        // The callbacks are empty, so the preview only displays.
        ActiveTourScreen(
            previewState(remaining = 3),
            live(),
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
