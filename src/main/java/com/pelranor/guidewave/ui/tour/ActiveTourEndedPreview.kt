/*
 * Previews ActiveTourScreen for a finished tour: remaining is 0, the server message is overridden,
 * and the connection is IDLE.
 */
package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelranor.guidewave.service.BroadcastState
import com.pelranor.guidewave.service.ConnectionState
import com.pelranor.guidewave.ui.theme.GuideWaveTheme

@Preview(name = "جولة نشطة - انتهت (RTL)", showBackground = true, locale = "ar", widthDp = 390, heightDp = 844)
@Composable
private fun ActiveTourEndedPreview() {
    GuideWaveTheme {
        // Arguments are positional and must follow ActiveTourScreen's parameter order; the six
        // empty lambdas leave every callback inert.
        ActiveTourScreen(
            previewState(remaining = 0).copy(serverMessage = "انتهت الجولة."),
            BroadcastState(connection = ConnectionState.IDLE),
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
