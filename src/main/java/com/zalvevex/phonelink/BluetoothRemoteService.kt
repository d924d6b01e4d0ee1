package com.zalvevex.phonelink

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.zalvevex.app.R

/** Keeps the Bluetooth keyboard and mouse registered while "Control my iPhone by Bluetooth" is on. */
class BluetoothRemoteService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifications.ensureChannels(this)
        val n = Notification.Builder(this, Notifications.CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_link)
            .setContentTitle("Control my iPhone by Bluetooth is on")
            .setOngoing(true)
            .setContentIntent(Notifications.openAppIntent(this))
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        BluetoothRemote.start(this)
        return START_STICKY
    }

    override fun onDestroy() {
        BluetoothRemote.stop()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 3201

        fun start(context: Context) {
            try {
                context.startForegroundService(Intent(context, BluetoothRemoteService::class.java))
            } catch (e: Exception) {
                ServerController.log("bluetooth remote start refused: ${e.javaClass.simpleName}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BluetoothRemoteService::class.java))
        }
    }
}
