package com.pelranor.guidewave.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.pelranor.guidewave.R
import com.pelranor.guidewave.ui.MainActivity

/**
 * The broadcast channel — one [NotificationChannel] and the single notification id
 * the service binds to.
 *
 * Importance [NotificationManager.IMPORTANCE_LOW] keeps it visible and tappable
 * in the shade, silent, unbadged.
 */
object BroadcastNotifications {

    /** The single notification channel id. */
    const val CHANNEL_ID = "broadcast"

    /** The id of the broadcast notification. */
    const val NOTIFICATION_ID = 1

    /** Creates the broadcast notification channel. */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_broadcast),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.notif_channel_broadcast_desc)
            setShowBadge(false)
        }
        // If the manager service is unavailable, no channel is created.
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Builds the broadcast notification from current [state]. This function
     * mutates nothing.
     */
    fun build(context: Context, state: BroadcastState): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one open intent across rebuilds.
        // SINGLE_TOP|CLEAR_TOP bring back the existing MainActivity instead of stacking a new one.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The channel must already exist (see createChannel) or the notification is not shown on
        // API 26+.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(titleFor(state)))
            .setContentText(context.getString(R.string.notif_tap_to_open))
            .setSmallIcon(R.drawable.ic_notification_broadcast)
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // Mute is only offered while live and not interrupted.
        if (state.connection == ConnectionState.LIVE && !state.isInterrupted) {
            builder.addAction(
                0,
                context.getString(
                    if (state.isMuted) R.string.notif_action_unmute else R.string.notif_action_mute,
                ),
                servicePendingIntent(context, BroadcastService.ACTION_TOGGLE_MUTE),
            )
        }

        // Ending the tour is always available from the shade.
        builder.addAction(
            0,
            context.getString(R.string.end_tour),
            servicePendingIntent(context, BroadcastService.ACTION_STOP),
        )

        return builder.build()
    }

    /** The notification headline for the current broadcast state. */
    private fun titleFor(state: BroadcastState): Int = when {
        // Order matters because the first match wins. For example, LIVE + muted + interrupted
        // shows the interrupted title. Focus loss outranks everything else.
        state.isFocusLost -> R.string.notif_focus_lost
        state.isInterrupted -> R.string.notif_interrupted
        state.connection == ConnectionState.RECONNECTING -> R.string.notif_reconnecting
        // IDLE shares the connecting headline, so the notification never shows "broadcasting"
        // before the transport is live.
        state.connection == ConnectionState.CONNECTING ||
            state.connection == ConnectionState.IDLE -> R.string.notif_connecting
        state.isMuted -> R.string.notif_muted
        else -> R.string.notif_broadcasting
    }

    /** A PendingIntent that re-enters the service with the given intent action. */
    private fun servicePendingIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, BroadcastService::class.java).setAction(action)
        // Each action gets a stable request code, so rebuilding the notification updates the same
        // PendingIntent rather than adding another.
        return PendingIntent.getService(
            context,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
