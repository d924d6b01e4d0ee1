package com.zalvevex.phonelink

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import com.zalvevex.phonelink.core.MeshController
import com.zalvevex.phonelink.core.MeshMessages
import com.zalvevex.phonelink.core.MeshReport
import com.zalvevex.phonelink.core.MeshStartParams
import com.zalvevex.phonelink.core.MeshWatchdog

/**
 * Hosts the mesh node for [MeshManager], which binds it from the main
 * process.
 *
 * The node runs inside [MeshController] on a HandlerThread. Network
 * changes are forwarded to it through the default network callback, and a
 * [MeshWatchdog] ticks every minute on the same handler as a backup
 * recovery path. Status reports go back over the reply [Messenger] passed
 * in the bind intent.
 */
internal class MeshService : Service() {

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var controller: MeshController? = null
    private var replyTo: Messenger? = null
    private var watchdog: MeshWatchdog? = null

    /**
     * The tick reschedules itself even after a failure, so only removeCallbacks in onDestroy()
     * stops it.
     */
    private val watchdogTick = object : Runnable {
        override fun run() {
            try {
                watchdog?.tick()
            } catch (e: Exception) {
                Log.i(TAG, "mesh watchdog tick failed: ${e.message}")
            }
            handler?.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // A missing or unparseable payload returns a null binder. The client's onNullBinding then
        // handles it as a dead process.
        val params = MeshMessages.decodeStart(intent.getStringExtra(EXTRA_PARAMS) ?: return null)
            ?: run {
                Log.e(TAG, "bind without parseable start params; refusing")
                return null
            }
        val thread = HandlerThread("phonelink-mesh-svc").also { it.start() }
        handlerThread = thread
        // handleCommand() consumes every message, so unknown codes are ignored.
        val svcHandler = Handler(thread.looper) { msg -> handleCommand(msg.what) }
        handler = svcHandler
        replyTo = replyMessenger(intent)
        val svc = MeshController(
            params = params,
            nodeFactory = { GomobileMeshNode(it) },
            onReport = { report -> deliver(report) },
            log = { Log.i(TAG, it) }
        ).also { controller = it }
        try {
            // Callbacks are delivered on svcHandler, so network events are serialized with restart
            // commands and watchdog ticks.
            getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(networkCallback, svcHandler)
        } catch (e: Exception) {
            Log.i(TAG, "network callback unavailable: ${e.message}")
        }
        svc.start()
        watchdog = MeshWatchdog(
            probe = { svc.healthSnapshot() },
            restart = { reason -> svc.restart("watchdog: $reason") },
            log = { Log.i(TAG, it) }
        )
        svcHandler.postDelayed(watchdogTick, WATCHDOG_INTERVAL_MS)
        // The client's Messenger targets svcHandler, so MSG_RESTART_NODE runs on the service
        // thread.
        return Messenger(svcHandler).binder
    }

    override fun onDestroy() {
        // The tick is removed before the controller stops, so the watchdog cannot restart a
        // stopped node.
        handler?.removeCallbacks(watchdogTick)
        watchdog = null
        try {
            getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
            // Not registered or system service unavailable at teardown.
        }
        // The controller is only touched on the service thread: its stop queues behind a tick,
        // restart or network change already posted there.
        controller?.let { svc -> handler?.post { svc.stop() } }
        controller = null
        // quitSafely lets messages that are already due finish before the thread exits.
        handlerThread?.quitSafely()
        handlerThread = null
        super.onDestroy()
    }

    private fun handleCommand(what: Int): Boolean {
        when (what) {
            MSG_RESTART_NODE -> {
                controller?.restart("requested by the main process (mesh_restart)")
            }
        }
        return true
    }

    private fun deliver(report: MeshReport) {
        val target = replyTo ?: return // no reply messenger
        try {
            target.send(
                Message.obtain(null, MSG_REPORT).apply {
                    data = Bundle().apply {
                        putString(MeshMessages.KEY_REPORT, MeshMessages.encodeReport(report))
                    }
                }
            )
        } catch (e: Exception) {
            // Reply target unreachable; the report is dropped.
            Log.i(TAG, "report undeliverable: ${e.javaClass.simpleName}")
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onNetworkChanged()
        override fun onLost(network: Network) = onNetworkChanged()
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
            onNetworkChanged()
    }

    private fun onNetworkChanged() {
        // The controller is only touched on the service thread. Posting queues this behind work
        // already pending.
        handler?.post { controller?.onNetworkChanged() }
    }

    private fun replyMessenger(intent: Intent): Messenger? =
        if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(EXTRA_REPLY, Messenger::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(EXTRA_REPLY)
        }

    companion object {
        private const val TAG = "PhoneLinkMesh"

        /** Intent extra: encoded [MeshStartParams]. */
        const val EXTRA_PARAMS = "com.zalvevex.phonelink.MESH_PARAMS"

        /** Intent extra: the main process's reply [Messenger] (binder-carried). */
        const val EXTRA_REPLY = "com.zalvevex.phonelink.MESH_REPLY"

        /** Client -> service: restart the node in place. */
        const val MSG_RESTART_NODE = 2

        /** Service -> client: status report, data key `report` holds the encoded [MeshReport]. */
        const val MSG_REPORT = 1

        /**
         * 60,000 ms, one minute.
         */
        private const val WATCHDOG_INTERVAL_MS = 60_000L
    }
}
