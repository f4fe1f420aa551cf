/*
 * Checks two pure rules that the broadcast service relies on. The first is how BroadcastPolicy
 * folds a user mute and audio-focus codes into shouldPublish. The second is which title and action
 * buttons BroadcastNotifications.build chooses for a BroadcastState. Each with… call on the policy
 * returns a new value, so comparing it with a constructed policy checks every flag at once.
 */
package com.pelranor.guidewave.service

import android.content.Context
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_LOSS
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.service.ConnectionState.CONNECTING
import com.pelranor.guidewave.service.ConnectionState.IDLE
import com.pelranor.guidewave.service.ConnectionState.LIVE
import com.pelranor.guidewave.service.ConnectionState.RECONNECTING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BroadcastRulesTest {

    @Test fun policyPublishesOnlyWithoutMuteInterruptionOrFocusLoss() {
        // A fresh policy has no flags set and publishes.
        val p = BroadcastPolicy()
        assertTrue(p.shouldPublish)
        assertFalse(p.withUserMuted(true).shouldPublish)
        val interrupted = p.withFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(BroadcastPolicy(isInterrupted = true), interrupted)
        // A permanent loss replaces the interruption; a gain clears both but keeps a user mute.
        assertEquals(BroadcastPolicy(isFocusLost = true), interrupted.withFocusChange(AUDIOFOCUS_LOSS))
        val muted = interrupted.withUserMuted(true).withFocusChange(AUDIOFOCUS_GAIN)
        assertEquals(BroadcastPolicy(isUserMuted = true), muted)
        assertFalse(muted.shouldPublish)
        // Ducking and other codes leave the policy as it is.
        assertEquals(p, p.withFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK))
    }

    @Test fun notificationTitleByPrecedenceAndActions() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        BroadcastNotifications.createChannel(ctx)
        // Reads the title from the extras under android.title, together with the action labels; a
        // null action array counts as no actions.
        fun shown(s: BroadcastState) = BroadcastNotifications.build(ctx, s).let { n ->
            n.extras.getCharSequence("android.title").toString() to n.actions.orEmpty().map { it.title.toString() }
        }
        val live = BroadcastState(tourId = "t", connection = LIVE)
        val end = listOf("End tour")
        // These cases rank focus loss above interruption, interruption above reconnecting or
        // connecting, and those above mute. Even with no tour at all, IDLE shows Connecting….
        // Unmute appears only for a muted state that is neither interrupted nor connecting, and
        // End tour appears in every case.
        val cases = listOf(
            live.copy(isFocusLost = true, isInterrupted = true) to ("Audio taken by another app" to end),
            live.copy(isFocusLost = true, isMuted = true) to ("Audio taken by another app" to listOf("Unmute", "End tour")),
            live.copy(isInterrupted = true, isMuted = true) to ("Broadcast interrupted" to end),
            live.copy(connection = RECONNECTING, isMuted = true) to ("Reconnecting…" to end),
            live.copy(connection = CONNECTING) to ("Connecting…" to end),
            BroadcastState(connection = IDLE) to ("Connecting…" to end),
            live.copy(isMuted = true) to ("Microphone muted" to listOf("Unmute", "End tour")),
            live to ("Broadcasting live" to listOf("Mute", "End tour")),
        )
        // The state's toString is the failure message, so a failing assertion names its case.
        cases.forEach { (state, expected) -> assertEquals(state.toString(), expected, shown(state)) }
    }
}
