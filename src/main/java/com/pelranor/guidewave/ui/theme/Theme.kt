/*
 * Builds the app's Material 3 theme from fixed color constants. Brand, semantic and neutral colors
 * feed a light and a dark color scheme, and a typography set restyles the Material defaults with
 * the font families from Font.kt. GuideWaveTheme picks one scheme from its darkTheme flag and
 * passes it, with the shared typography, to MaterialTheme. Success colors have no scheme slot, so
 * three composable accessors pick their variant from the system setting directly.
 */
package com.pelranor.guidewave.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ── Brand Palette ─────────────────────────────────────────────────────────────
val BrandPrimary       = Color(0xFF125CFD)   // primary action
val BrandPrimaryDark   = Color(0xFF0E45BE)
/**
 * Each value is 0xAARRGGBB, so the leading FF makes the color fully opaque. These brand tones
 * serve both schemes with swapped roles: BrandDeepest is on-container text and inverse surface in
 * light mode but onPrimary and inverseOnSurface in dark mode, and BrandTint fills light containers
 * but colors dark on-container text.
 */
val BrandDeep          = Color(0xFF0A338B)   // secondary
val BrandDeepest       = Color(0xFF072565)   // text on tint containers
val BrandSecondary     = Color(0xFF719DFE)   // primary on dark
val BrandTint          = Color(0xFFECF2FF)   // primary/secondary containers
/**
 * BrandAccent is the tertiary color in both schemes, and both pair it with the same dark brown
 * onTertiary.
 */
val BrandAccent        = Color(0xFFFF8C42)   // tertiary
val BrandAccentDark    = Color(0xFFCC6A26)

// Functional semantic colors
val SuccessColor           = Color(0xFF2E7D32)  // Green  — success
/**
 * Material 3 color schemes have no success slot, so in this file these values are reached through
 * the successColor, successContainer and onSuccessContainer accessors below.
 */
val SuccessContainer       = Color(0xFFDCFCE7)  // Pale green background
val OnSuccessContainer     = Color(0xFF0F5132)  // Dark green text on pale green
/**
 * The dark variants invert the light pairing: the container turns deep green and the text on it
 * turns pale.
 */
val SuccessColorDark           = Color(0xFF4ADE80)
val SuccessContainerDark       = Color(0xFF14532D)
val OnSuccessContainerDark     = Color(0xFFBBF7D0)
/**
 * These reds fill the light scheme's error slots; the dark scheme sets its error colors from its
 * own literals.
 */
val DangerColor        = Color(0xFFB3261E)   // Red    — error
val DangerContainer    = Color(0xFFFDECEA)   // Pale red background
val OnDangerContainer  = Color(0xFF7A160F)   // Dark red text on pale red

// Neutral system colors
val NeutralOutline         = Color(0xFFD8DEEA)
/**
 * In this file the neutrals feed LightColors alone; the dark scheme defines its background,
 * surface and outline tones as literals.
 */
val NeutralOutlineVariant  = Color(0xFFEBEEF5)
val NeutralSurfaceVariant  = Color(0xFFEFF2F8)
val NeutralOnSurfaceVariant = Color(0xFF5B6478)
val NeutralOnSurface       = Color(0xFF10222E)
val NeutralBackground      = Color(0xFFF5F7FB)


// ── Light Color Scheme ────────────────────────────────────────────────────────
private val LightColors = lightColorScheme(
    primary              = BrandPrimary,
    onPrimary            = Color.White,
    primaryContainer     = BrandTint,
    onPrimaryContainer   = BrandDeepest,

    secondary            = BrandDeep,
    onSecondary          = Color.White,
    secondaryContainer   = BrandTint,
    onSecondaryContainer = BrandDeep,

    tertiary             = BrandAccent,
    onTertiary           = Color(0xFF40200A),
    tertiaryContainer    = Color(0xFFFFE4CC),
    onTertiaryContainer  = Color(0xFF4A2400),

    background           = NeutralBackground,
    onBackground         = NeutralOnSurface,
    surface              = Color.White,
    onSurface            = NeutralOnSurface,
    surfaceVariant       = NeutralSurfaceVariant,
    onSurfaceVariant     = NeutralOnSurfaceVariant,
    inverseSurface       = BrandDeepest,
    inverseOnSurface     = Color.White,

    error                = DangerColor,
    onError              = Color.White,
    errorContainer       = DangerContainer,
    onErrorContainer     = OnDangerContainer,

    outline              = NeutralOutline,
    outlineVariant       = NeutralOutlineVariant
)

// ── Dark Color Scheme ─────────────────────────────────────────────────────────
private val DarkColors = darkColorScheme(
    primary              = BrandSecondary,
    onPrimary            = BrandDeepest,
    primaryContainer     = BrandDeep,
    onPrimaryContainer   = BrandTint,

    secondary            = BrandSecondary,
    onSecondary          = BrandDeepest,
    secondaryContainer   = BrandDeep,
    onSecondaryContainer = BrandTint,

    tertiary             = BrandAccent,
    onTertiary           = Color(0xFF40200A),
    tertiaryContainer    = Color(0xFF5A3410),
    onTertiaryContainer  = Color(0xFFFFE4CC),

    background           = Color(0xFF0B1626),
    onBackground         = Color(0xFFE3E8F0),
    surface              = Color(0xFF111E33),
    onSurface            = Color(0xFFE3E8F0),
    surfaceVariant       = Color(0xFF1B2A42),
    onSurfaceVariant     = Color(0xFFAEB8CC),
    inverseSurface       = Color(0xFFE3E8F0),
    inverseOnSurface     = BrandDeepest,

    error                = Color(0xFFFFB4AB),
    onError              = Color(0xFF690005),
    errorContainer       = Color(0xFF93000A),
    onErrorContainer     = Color(0xFFFFDAD6),

    outline              = Color(0xFF3A4A66),
    outlineVariant       = Color(0xFF243450)
)

// ── Typography — Hanken Grotesk display, Inter body, JetBrains Mono labels ────
private val GuideWaveTypography: Typography = Typography().let { base ->
    base.copy(
        // Display / Headline • Hanken Grotesk (ExtraBold for Display, Bold for Headline)
        displayLarge  = base.displayLarge.copy(fontWeight = FontWeight.ExtraBold, fontFamily = HankenGroteskFamily),
        displayMedium = base.displayMedium.copy(fontWeight = FontWeight.ExtraBold, fontFamily = HankenGroteskFamily),
        displaySmall  = base.displaySmall.copy(fontWeight = FontWeight.Bold, fontFamily = HankenGroteskFamily),
        headlineLarge = base.headlineLarge.copy(fontWeight = FontWeight.Bold, fontFamily = HankenGroteskFamily),
        headlineMedium= base.headlineMedium.copy(fontWeight = FontWeight.Bold, fontFamily = HankenGroteskFamily),
        headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold, fontFamily = HankenGroteskFamily),
        titleLarge    = base.titleLarge.copy(fontWeight = FontWeight.Bold, fontFamily = HankenGroteskFamily, letterSpacing = (-0.2).sp),
        titleMedium   = base.titleMedium.copy(fontWeight = FontWeight.SemiBold, fontFamily = HankenGroteskFamily),
        titleSmall    = base.titleSmall.copy(fontWeight = FontWeight.SemiBold, fontFamily = HankenGroteskFamily),
        // Body • Inter
        bodyLarge     = base.bodyLarge.copy(fontFamily = InterFamily),
        bodyMedium    = base.bodyMedium.copy(fontFamily = InterFamily),
        bodySmall     = base.bodySmall.copy(fontFamily = InterFamily),
        // Label • Hanken Grotesk for large, JetBrains Mono for medium and small
        labelLarge    = base.labelLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = HankenGroteskFamily),
        labelMedium   = base.labelMedium.copy(fontWeight = FontWeight.Medium, fontFamily = JetBrainsMonoFamily),
        labelSmall    = base.labelSmall.copy(fontWeight = FontWeight.Medium, fontFamily = JetBrainsMonoFamily)
    )
}

// ── Shapes ────────────────────────────────────────────────────────────────────
val RadiusSmall  = 8
/**
 * These are plain Int values, not Dp, so callers convert them: RadiusCard.dp gives a 16 dp corner.
 * GuideWaveTheme passes no shapes to MaterialTheme, so these radii take effect only where a caller
 * applies them.
 */
val RadiusCard   = 16
val RadiusSheet  = 24
/**
 * The Int overload of RoundedCornerShape takes a percentage, so 50 rounds each corner by half the
 * shorter side: a chip 40 dp tall gets 20 dp corners and fully round ends.
 */
val PillShape    = RoundedCornerShape(50)

// ── Card border ───────────────────────────────────────────────────────────────
val CardBorderColor = Color(0xFFE0E4EC)

// ── Convenience composable accessors for functional colors ────────────────────
@Composable
fun successColor(): Color = if (isSystemInDarkTheme()) SuccessColorDark else SuccessColor

/**
 * Like successColor, this reads isSystemInDarkTheme rather than the darkTheme argument of
 * GuideWaveTheme, so a theme forced to dark on a light system still gets the light container.
 */
@Composable
fun successContainer(): Color = if (isSystemInDarkTheme()) SuccessContainerDark else SuccessContainer

/**
 * This runs the same system check as successContainer, so the text and its background switch
 * between light and dark together.
 */
@Composable
fun onSuccessContainer(): Color = if (isSystemInDarkTheme()) OnSuccessContainerDark else OnSuccessContainer

// ── Theme Composable ──────────────────────────────────────────────────────────
@Composable
fun GuideWaveTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The darkTheme flag chooses only the color scheme. Both modes share the same typography, and
    // with no shapes argument MaterialTheme keeps its default shapes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography  = GuideWaveTypography,
        content     = content
    )
}
