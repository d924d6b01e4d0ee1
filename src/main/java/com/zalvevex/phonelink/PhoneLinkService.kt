/*
 * Each start command posts the foreground notification first, then either stops again when the
 * user stopped the server or starts the server and refreshes the status text. The running flag is
 * set after startForeground and cleared in onDestroy, and it gates refreshNotification so status
 * updates are posted only while the service is up.
 */
package com.zalvevex.phonelink

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Foreground host for the HTTP server. The server itself lives in [ServerController] (a process
 *  singleton); this service keeps the process in the foreground while it runs. */
class PhoneLinkService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channels must exist before the notification built below can be posted.
        Notifications.ensureChannels(this)
        ServerController.init(this)
        val notification = Notifications.serviceNotification(this, ServerController.statusLine())
        // Android 14 and later take the foreground service type as a third argument, and older
        // releases use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
        running = true
        // The user stopped the server: wind the service down again.
        if (ServerController.settings.userStopped) {
            // A service started with startForegroundService must still call startForeground
            // promptly, even when it stops at once. START_NOT_STICKY keeps the system from
            // recreating it.
            stopSelf()
            return START_NOT_STICKY
        }
        ServerController.startServer()
        refreshNotification(this)
        // START_STICKY asks the system to recreate the service if the process is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        Notifications.clearHold(this)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = Notifications.ID_SERVICE

        @Volatile
        private var running = false

        /** Starts the service in the foreground; a refused start is only logged. */
        fun start(context: Context) {
            try {
                context.startForegroundService(Intent(context, PhoneLinkService::class.java))
            } catch (e: Exception) {
                ServerController.log("foreground service start refused: ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PhoneLinkService::class.java))
        }

        /** Update just the notification text (status line changed) without touching the service. */
        fun refreshNotification(context: Context) {
            // Without this check, a status change after onDestroy would post the service
            // notification again.
            if (!running) return
            try {
                context.getSystemService(NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, Notifications.serviceNotification(context, ServerController.statusLine()))
            } catch (_: SecurityException) {
            }
        }
    }
}
