package com.zalvevex.phonelink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The service notification's Stop: stops the server as the user's own Stop button does. */
class StopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ServerController.init(context)
        ServerController.stopByUser(context)
    }
}
