/*
 * Creates the two notification channels and builds the consent-flow notifications that use them.
 * Both showRequest and sharing call ensureChannels first, so neither depends on channels made
 * elsewhere. showRequest posts a high-importance prompt that opens ProjectionConsentActivity and
 * retracts itself after two minutes, and cancelRequest removes it by the same ID. sharing only
 * builds the ongoing session notification, with a Stop action routed to ProjectionService, and
 * returns it for the caller to post.
 */
package com.zalvevex.phonelink

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import com.zalvevex.app.R

/** Notifications for the consent flow. Two channels: one urgent (incoming
 *  request) and one low-noise (the ongoing sharing notification itself). */
object ShareNotifications {

    const val CHANNEL_REQUEST = "screen_share_request"
    const val CHANNEL_SHARING = "screen_sharing"
    /**
     * ID_REQUEST is used both as the notification ID and as the PendingIntent request code, so
     * cancelRequest removes exactly the notification that showRequest posted.
     */
    const val ID_REQUEST = 3101
    const val ID_SHARING = 3102

    /**
     * This is safe to call repeatedly, because creating a channel whose ID already exists only
     * updates its name and description, not its importance.
     */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val request = NotificationChannel(
            CHANNEL_REQUEST, "Screen share requests",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Someone in your Zalvevex account wants to see this phone's screen." }
        nm.createNotificationChannel(request)

        val sharing = NotificationChannel(
            CHANNEL_SHARING, "Sharing your screen",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shown while this phone's screen is shared to your Zalvevex account."
            setShowBadge(false)
        }
        nm.createNotificationChannel(sharing)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, so posting is assumed
     * allowed on earlier versions.
     */
    private fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun showRequest(context: Context) {
        ensureChannels(context)
        if (!canPost(context)) return
        val open = PendingIntent.getActivity(
            context, ID_REQUEST,
            Intent(context, ProjectionConsentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            flags()
        )
        val notification = Notification.Builder(context, CHANNEL_REQUEST)
            .setSmallIcon(R.drawable.ic_stat_link)
            .setContentTitle("Someone wants to see your screen")
            .setContentText("Tap to share")
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setTimeoutAfter(120_000L) // stale requests retract on their own
            .build()
        try {
            context.getSystemService(NotificationManager::class.java).notify(ID_REQUEST, notification)
        } catch (e: SecurityException) {
            // Posting not permitted; the request simply isn't shown.
        }
    }

    fun cancelRequest(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(ID_REQUEST)
    }

    /** The ongoing notification shown for the whole session. */
    fun sharing(context: Context, live: Boolean): Notification {
        ensureChannels(context)
        // Request codes 1 and 2 keep the Stop and open PendingIntents separate from each other and
        // from the request notification's code 3101.
        val stop = PendingIntent.getService(context, 1, ProjectionService.stopIntent(context), flags())
        val open = PendingIntent.getActivity(
            context, 2,
            Intent(context, ScreenShareActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            flags()
        )
        // Only the title and text depend on live, and setOnlyAlertOnce keeps a reposted update
        // under the same ID from alerting again.
        val builder = Notification.Builder(context, CHANNEL_SHARING)
            .setSmallIcon(R.drawable.ic_stat_link)
            .setContentTitle(
                if (live) "Sharing your screen" else "Screen share ready"
            )
            .setContentText(
                if (live) "Someone in your Zalvevex account is watching."
                else "Nobody is watching. It stops after 10 minutes."
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_stat_link), "Stop", stop
            ).build())
        // On API 31+, this shows the notification at once instead of letting the system defer a
        // foreground service notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    /**
     * Android 12+ requires a mutability flag, and FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing matching PendingIntent.
     */
    private fun flags(): Int =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
}
