/*
 * Receives an Allow or Deny broadcast from a pairing notification, makes sure the controller is
 * initialised, then passes the request id and choice to its pairing notifier; an intent without a
 * request id is ignored.
 */
package com.zalvevex.phonelink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the notification's Allow/Deny buttons. */
class PairingActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val requestId = intent.getStringExtra(EXTRA_REQUEST) ?: return
        val allow = intent.getBooleanExtra(EXTRA_ALLOW, false)
        ServerController.init(context)
        ServerController.pairing.answer(requestId, allow)
    }

    companion object {
        const val EXTRA_REQUEST = "request_id"
        const val EXTRA_ALLOW = "allow"
    }
}
