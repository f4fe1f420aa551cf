package com.pelranor.guidewave.ui.tour.map

import android.content.Context

import org.osmdroid.config.Configuration

/**
 * osmdroid global configuration.
 *
 * OpenStreetMap's tile servers require a descriptive User-Agent, so [init] has
 * to run before any `MapView` is created.
 */
object OsmConfig {
    /**
     * Applies the configuration:
     *   - a descriptive User-Agent,
     *   - a tile cache kept under the app's private storage (`filesDir`).
     *
     * Idempotent — safe to call more than once.
     */
    fun init(context: Context) {
        Configuration.getInstance().apply {
            userAgentValue = "com.pelranor.guidewave.staging/0.1.0-staging"
            osmdroidBasePath = context.filesDir.resolve("osmdroid")
            // The tile cache is nested inside the base path, so both stay under filesDir.
            osmdroidTileCache = context.filesDir.resolve("osmdroid/tiles")
        }
    }

    /**
     * The tile base URL derived from the OpenStreetMap tile template — the prefix
     * before the `{z}` placeholder, with a guaranteed trailing `/`.
     */
    fun tileBaseUrl(): String = baseUrlFrom("https://tile.openstreetmap.org/{z}/{x}/{y}.png")

    /** Pure helper backing [tileBaseUrl] — strips from `{z}` and normalizes the `/`. */
    fun baseUrlFrom(template: String): String {
        val placeholder = template.indexOf("{z}")
        val base = if (placeholder >= 0) template.take(placeholder) else template
        // A slash is appended only when missing, so "a/" stays "a/" and never becomes "a//".
        return if (base.endsWith("/")) base else "$base/"
    }
}
