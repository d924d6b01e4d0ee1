package com.zalvevex.phonelink

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import com.zalvevex.app.R
import com.zalvevex.phonelink.core.PetOfferContract

/** Channels and notifications the link service is allowed to post. */
object Notifications {

    /**
     * Channel ids persist on the device with the user's settings, so renaming one creates a new
     * channel and leaves those settings on the old id.
     */
    const val CHANNEL_SERVICE = "phonelink_service"
    const val CHANNEL_HOLD = "phonelink_hold"
    const val CHANNEL_PAIRING = "phonelink_pairing"
    /**
     * Help offers for errors seen on this phone. High importance like the
     * pairing channel; every posted offer has a Mute action and a timeout.
     */
    const val CHANNEL_PET_OFFER = "phonelink_pet_offer"

    /**
     * Fixed slots: re-posting under the same id replaces the earlier notification. Offer ids start
     * at 1000, above both.
     */
    const val ID_SERVICE = 1
    const val ID_HOLD = 2
    /** Base for `ID_PET_OFFER_BASE + hash(muteEntry)` — one slot per offer kind. */
    private const val ID_PET_OFFER_BASE = 1000

    // Flags shared by every PendingIntent posted from here.
    private val immutable = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Runs before every post. Re-creating an existing id keeps the user's importance and other
     * settings; only name and description update.
     */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, "Phone Link running", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while Zalvevex can use your phone's apps."
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_HOLD, "Waiting for your approval", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while a bot's action on this phone waits for you to approve it in Zalvevex."
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_PAIRING, "Pairing requests", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "A computer asks to pair with this phone."
            },
        )
        nm.createNotificationChannel(
            // The "off" switch is channel-level: the user turns offers on or
            // off through this channel's settings.
            NotificationChannel(CHANNEL_PET_OFFER, "Error help", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Your bot offers to help when an app on this phone shows an error. Turn it on or off in Phone Link."
                // Lock-screen content is withheld.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    /** Tapping any Link notification opens the app. */
    fun openAppIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            immutable,
        )

    /** The ongoing notification of the running link service, with a Stop action. */
    fun serviceNotification(context: Context, detail: String): Notification {
        // Request code 1 keeps this broadcast separate from the content intent's code 0.
        val stop = PendingIntent.getBroadcast(
            context, 1, Intent(context, StopReceiver::class.java), immutable,
        )
        val b = Notification.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_link)
            .setContentTitle("Zalvevex can use your phone's apps")
            .setContentText(detail)
            .setOngoing(true)
            .setContentIntent(openAppIntent(context))
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_stat_link), "Stop", stop,
            ).build())
        // The builder method exists only from API 31, the release that started deferring
        // foreground-service notifications.
        if (Build.VERSION.SDK_INT >= 31) {
            // Show the notification right away instead of deferring it.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return b.build()
    }

    /**
     * Ongoing and alert-once, so re-posting under ID_HOLD with a new body updates the text without
     * a new sound.
     */
    fun holdNotification(context: Context, body: String, timeoutMs: Long): Notification =
        Notification.Builder(context, CHANNEL_HOLD)
            .setSmallIcon(R.drawable.ic_stat_link)
            .setContentTitle("Waiting for your approval in Zalvevex")
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(timeoutMs) // self-heal: cannot pin a user's phone
            .setContentIntent(openAppIntent(context))
            .build()

    /**
     * Channels are created first because a post to a channel that doesn't exist is not shown.
     */
    fun showHold(context: Context, body: String, timeoutMs: Long) {
        ensureChannels(context)
        context.getSystemService(NotificationManager::class.java).notify(ID_HOLD, holdNotification(context, body, timeoutMs))
    }

    /**
     * No effect when no hold is showing.
     */
    fun clearHold(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(ID_HOLD)
    }

    /** Stable id per offer kind, disjoint from the service/hold slots. */
    fun petOfferId(muteEntry: String): Int =
        ID_PET_OFFER_BASE + (muteEntry.lowercase().hashCode() and 0x3fff)

    /** Whether an offer may be posted at all: missing notification
     *  permission, disabled notifications, and a muted offer channel are all
     *  fail-closed skips. */
    fun canPostPetOffer(context: Context): Boolean {
        // Below API 33 there is no runtime notification permission to check.
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return false
        val nm = context.getSystemService(NotificationManager::class.java)
        if (!nm.areNotificationsEnabled()) return false
        // A missing channel can't have been muted by the user, so the check passes.
        val ch = nm.getNotificationChannel(CHANNEL_PET_OFFER) ?: return true
        // IMPORTANCE_NONE means the user blocked this channel.
        return ch.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Post one help offer. Opens [fixItUrl] in the installed web app, with a
     * Mute action that records "never again about this thing". Returns
     * whether it was posted.
     */
    fun showPetOffer(
        context: Context, fixItUrl: String, muteEntry: String, timeoutMs: Long,
    ): Boolean {
        // Creating the channel before the check lets it read the user's real channel setting.
        ensureChannels(context)
        if (!canPostPetOffer(context)) return false
        // Case is ignored and the mask keeps the hash in 0..16383, so ids run 1000..17383. A hash
        // of -1 gives 1000 + 16383 = 17383. The same kind always maps to the same id.
        val id = petOfferId(muteEntry)
        // Explicit to the installed web app's launcher, so no app chooser
        // sits between the offer and its review.
        val open = PendingIntent.getActivity(
            context, id,
            Intent(Intent.ACTION_VIEW, Uri.parse(fixItUrl))
                .setClassName(context, "com.google.androidbrowserhelper.trusted.LauncherActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            immutable,
        )
        // Same request code as the open intent, but activity and broadcast PendingIntents never
        // match each other. The id is passed along so the receiver can cancel this offer.
        val mute = PendingIntent.getBroadcast(
            context, id, PetOfferReceiver.muteIntent(context, muteEntry, id), immutable,
        )
        val iconOpen = Icon.createWithResource(context, R.drawable.ic_stat_link)
        val publicText = PetOfferContract.NOTIFICATION_BODY
        // Neutral public version, shown on the lock screen instead of the
        // private content.
        val public = Notification.Builder(context, CHANNEL_PET_OFFER)
            .setSmallIcon(R.drawable.ic_stat_link)
            .setContentTitle(PetOfferContract.NOTIFICATION_TITLE)
            .setContentText(publicText)
            .build()
        // Another offer of the same kind replaces this one and, being alert-once, doesn't sound
        // again. Auto-cancel applies to the content tap only, not to the action buttons.
        val n = Notification.Builder(context, CHANNEL_PET_OFFER)
            .setSmallIcon(R.drawable.ic_stat_link)
            .setContentTitle(PetOfferContract.NOTIFICATION_TITLE)
            .setContentText(publicText)
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(timeoutMs) // self-heal: cannot pin a user's phone
            .addAction(Notification.Action.Builder(iconOpen, PetOfferContract.FIX_IT_LABEL, open).build())
            .addAction(Notification.Action.Builder(iconOpen, "Mute", mute).build())
            .build()
        // The permission can still be revoked after the check, so posting can fail here.
        return try {
            context.getSystemService(NotificationManager::class.java).notify(id, n)
            true
        } catch (e: SecurityException) {
            false // revoked between check and post — fail-closed, no crash
        }
    }

    /**
     * Takes the id from petOfferId; an id that isn't showing is ignored.
     */
    fun cancelPetOffer(context: Context, id: Int) {
        context.getSystemService(NotificationManager::class.java).cancel(id)
    }
}
