/*
 * Keeps each pairing request that awaits a decision in a thread-safe map keyed by request id, and
 * mirrors it as a pairing notification with Allow and Deny buttons. The core calls requestApproval
 * to add and post a request and expire to drop one. The user's choice arrives through answer, from
 * the notification receiver or from the app, and removes the entry before running its callback.
 * Every change calls ServerController.notifyChanged so listeners can re-read pendingRequests.
 * Because removal from a concurrent map succeeds only once, each stored callback runs at most once
 * even if both buttons or both paths fire.
 */
package com.zalvevex.phonelink

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import com.zalvevex.app.R
import com.zalvevex.phonelink.core.AuthManager
import com.zalvevex.phonelink.core.PairApprover
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns a pending pairing into a notification and resolves it with the
 * user's answer. Implements the core's PairApprover seam so the core never
 * touches Android UI.
 */
class PairingNotifier(private val context: Context) : PairApprover {

    class Pending(
        val requestId: String,
        val clientName: String,
        val fingerprint: String?,
        val local: Boolean,
        val answer: (Boolean) -> Unit,
    )

    private val pending = ConcurrentHashMap<String, Pending>()
    /**
     * Returns a copy, so later additions or removals do not change a list already handed out.
     */
    val pendingRequests: List<Pending> get() = pending.values.toList()

    override fun requestApproval(
        requestId: String, clientName: String, fingerprint: String?,
        local: Boolean, answer: (Boolean) -> Unit,
    ) {
        /**
         * A repeated requestId replaces the earlier entry, whose callback is then never called;
         * the notification is re-posted under the same id.
         */
        pending[requestId] = Pending(requestId, clientName, fingerprint, local, answer)
        post(requestId, clientName, fingerprint, local)
        ServerController.notifyChanged()
    }

    /**
     * Expiry drops the entry without invoking its callback; the core handles the timed-out side
     * itself.
     */
    override fun expire(requestId: String) {
        pending.remove(requestId)
        cancel(requestId)
        ServerController.notifyChanged()
    }

    /** Resolve by id; called by the notification actions or the in-app sheet. */
    fun answer(requestId: String, allow: Boolean) {
        // A second answer for the same id, or an unknown id, finds nothing to remove, so no
        // callback runs and only the cancel and change signal repeat.
        pending.remove(requestId)?.answer?.invoke(allow)
        cancel(requestId)
        ServerController.notifyChanged()
    }

    /**
     * Keeps the low 15 bits of the hash, giving ids 1000 to 33767; a hash of 0x12345 masks to
     * 0x2345 = 9029, so the id is 10029.
     */
    private fun notificationId(requestId: String) = 1000 + (requestId.hashCode() and 0x7fff)

    private fun cancel(requestId: String) {
        context.getSystemService(NotificationManager::class.java).cancel(notificationId(requestId))
    }

    private fun action(requestId: String, allow: Boolean): PendingIntent {
        val intent = Intent(context, PairingActionReceiver::class.java)
            .putExtra(PairingActionReceiver.EXTRA_REQUEST, requestId)
            .putExtra(PairingActionReceiver.EXTRA_ALLOW, allow)
        // Distinct request codes so Allow/Deny PendingIntents don't collapse.
        val code = notificationId(requestId) * 2 + (if (allow) 1 else 0)
        return PendingIntent.getBroadcast(
            context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun post(requestId: String, clientName: String, fingerprint: String?, local: Boolean) {
        Notifications.ensureChannels(context)
        // Only Allow requires unlocking; Deny can fire from the lock screen.
        val allowAction = Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_stat_link), "Allow", action(requestId, allow = true),
        ).apply {
            // Ask the user to unlock before Allow fires (API 31+).
            if (Build.VERSION.SDK_INT >= 31) setAuthenticationRequired(true)
        }.build()
        val deny = Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_stat_link), "Deny", action(requestId, allow = false),
        ).build()

        // The user gets the fingerprint to verify and is told how the
        // computer is connected.
        val where = if (local) "over the USB cable / this phone" else "over the network"
        // With no fingerprint this adds nothing, and the text goes straight to the closing
        // warning.
        val fp = fingerprint?.let { " Key fingerprint $it — check it matches the computer." }.orEmpty()
        val text = "It asks $where to use the apps on this phone.$fp Ignore it if you didn't start this."

        // The timeout uses the core's approval window, so the notification disappears around the
        // time the core expires the request.
        val builder = Notification.Builder(context, Notifications.CHANNEL_PAIRING)
            .setSmallIcon(R.drawable.ic_stat_link)
            .setContentTitle("Pair \"$clientName\" with this phone?")
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentText("It asks $where to use the apps on this phone.")
            .setTimeoutAfter(AuthManager.APPROVAL_TIMEOUT_MS)
            .setAutoCancel(true)
            .setContentIntent(Notifications.openAppIntent(context))
            .addAction(allowAction)
            .addAction(deny)

        // Posting can throw when notifications are not permitted; the request then stays
        // answerable from the app.
        try {
            context.getSystemService(NotificationManager::class.java).notify(notificationId(requestId), builder.build())
        } catch (e: SecurityException) {
            // Notifications denied; the request stays in pendingRequests.
        }
    }
}
