package com.pelranor.guidewave.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import com.pelranor.guidewave.R

// Google Fonts provider configuration — fonts are downloaded on-device via Google Play
// Services using the provider certificate array.
private val fontProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs
)

/**
 * Each call registers one downloadable weight. A TextStyle asking for an unregistered weight gets
 * the closest registered face, so a weight added to the typography should also be added to its
 * family here.
 */
private fun googleFont(name: String, weight: FontWeight): Font =
    Font(
        googleFont = GoogleFont(name),
        fontProvider = fontProvider,
        weight = weight
    )

// Hanken Grotesk — display / headline / title (ExtraBold for Display, Bold for Headline).
val HankenGroteskFamily = FontFamily(
    googleFont("Hanken Grotesk", FontWeight.Normal),
    googleFont("Hanken Grotesk", FontWeight.SemiBold),
    googleFont("Hanken Grotesk", FontWeight.Bold),
    googleFont("Hanken Grotesk", FontWeight.ExtraBold)
)

// Inter — body.
val InterFamily = FontFamily(
    googleFont("Inter", FontWeight.Normal),
    googleFont("Inter", FontWeight.Medium)
)

// JetBrains Mono — medium and small labels.
val JetBrainsMonoFamily = FontFamily(
    googleFont("JetBrains Mono", FontWeight.Medium)
)
