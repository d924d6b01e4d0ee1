package com.zalvevex.phonelink

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalvevex.phonelink.core.ProvisionCommand

/**
 * Provisioning entry point, triggered by the com.zalvevex.phonelink.PROVISION broadcast.
 *
 * This is a thin translation from loose extras into [ProvisionCommand], which applies
 * them to the settings and produces the summary reported back to the caller.
 */
class ProvisionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ProvisionCommand.ACTION) return
        ServerController.init(context)
        val extras = mutableMapOf<String, Any?>()
        intent.extras?.let { b -> for (k in b.keySet()) extras[k] = b.get(k) }
        val now = System.currentTimeMillis()

        val command = ProvisionCommand.parse(extras).getOrElse { e ->
            ServerController.log("provision rejected: ${e.message}")
            if (isOrderedBroadcast) { resultCode = Activity.RESULT_CANCELED; resultData = "error: ${e.message}" }
            return
        }

        // Remember the bindings before applying, to see whether a running server must restart.
        val settings = ServerController.settings
        val allowRemote = settings.allowRemote
        val port = settings.port
        command.applyTo(settings, now)
        command.meshAuthKey?.let { ServerController.storeMeshAuthKey(it) }
        command.adbKey?.let { ServerController.storeAdbKey(it) }

        // Only a change to a live binding restarts the server; otherwise start it (no-op if running)
        // and sync the mesh.
        if (ServerController.isRunning() &&
            (allowRemote != settings.allowRemote || port != settings.port)) {
            ServerController.restartServer()
        } else {
            ServerController.startServer()
            ServerController.syncMesh()
        }
        PhoneLinkService.start(context)

        val summary = command.summary(settings, now)
        ServerController.log(summary)
        if (isOrderedBroadcast) { resultCode = Activity.RESULT_OK; resultData = summary }
        ServerController.notifyChanged()
    }
}
