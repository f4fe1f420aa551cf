package com.pelranor.guidewave.service

import android.media.AudioManager

/**
 * The broadcast-policy layer.
 *
 * The rules that decide *whether* the guide's microphone is published —
 * user mute, call interruption, and audio-focus loss — are evaluated here, in
 * one pure, side-effect-free type. An event is reduced into a new value, and
 * the caller reads [shouldPublish] and acts on the result.
 */
data class BroadcastPolicy(
    /** User has muted the microphone. */
    val isUserMuted: Boolean = false,
    /** A transient audio-focus loss (e.g. a call) is in progress. */
    val isInterrupted: Boolean = false,
    /** Audio focus was lost permanently (AUDIOFOCUS_LOSS). */
    val isFocusLost: Boolean = false,
) {
    /** Whether the microphone track should currently be published. */
    val shouldPublish: Boolean get() = !isUserMuted && !isInterrupted && !isFocusLost

    /** Apply the user's mute/unmute toggle. */
    fun withUserMuted(muted: Boolean): BroadcastPolicy = copy(isUserMuted = muted)

    /**
     * Apply an AudioFocus transition: a transient loss sets the interruption,
     * a permanent loss replaces it with the focus-lost cause, and a gain clears
     * both. Any other change leaves the flags untouched.
     */
    fun withFocusChange(change: Int): BroadcastPolicy = when (change) {
        // A transient loss leaves isFocusLost unchanged. Other codes, such as a duckable transient
        // loss, fall through to the else branch untouched.
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
            copy(isInterrupted = true)
        // A permanent loss replaces the interruption, so only the focus-lost cause remains set.
        AudioManager.AUDIOFOCUS_LOSS ->
            copy(isInterrupted = false, isFocusLost = true)
        // Gain clears only the focus causes. A user mute survives it, so a muted policy still has
        // shouldPublish false after regaining focus.
        AudioManager.AUDIOFOCUS_GAIN ->
            copy(isInterrupted = false, isFocusLost = false)
        else -> this
    }
}
