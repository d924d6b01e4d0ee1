/*
 * Receives the broadcast that muteIntent builds: the entry and notification id travel as extras
 * under the same private keys, and onReceive reads them back before muting, cancelling and
 * notifying the server.
 */
package com.zalvevex.phonelink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the mute action on an offer notification: mutes the entry, dismisses the
 *  notification and tells the server that state changed. */
class PetOfferReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_MUTE) return
        // A missing or blank entry skips the mute, but the notification is still cancelled and the
        // server still notified.
        val entry = intent.getStringExtra(EXTRA_ENTRY)?.takeIf { it.isNotBlank() }
        if (entry != null) PetOfferPrefs.settings(context).mute(entry)
        // The -1 default marks a missing id, and any negative id skips the cancel.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        if (notificationId >= 0) Notifications.cancelPetOffer(context, notificationId)
        ServerController.notifyChanged()
    }

    companion object {
        const val ACTION_MUTE = "com.zalvevex.phonelink.PET_OFFER_MUTE"
        private const val EXTRA_ENTRY = "entry"
        private const val EXTRA_NOTIFICATION_ID = "notification_id"

        fun muteIntent(context: Context, entry: String, notificationId: Int): Intent =
            Intent(context, PetOfferReceiver::class.java).setAction(ACTION_MUTE)
                .putExtra(EXTRA_ENTRY, entry).putExtra(EXTRA_NOTIFICATION_ID, notificationId)
    }
}
