package com.zalvevex.phonelink

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import com.zalvevex.phonelink.core.HttpRequest
import com.zalvevex.phonelink.core.HttpResponse
import com.zalvevex.phonelink.core.HttpServer
import com.zalvevex.phonelink.core.MeshKeyBox
import com.zalvevex.phonelink.core.MeshMessages
import com.zalvevex.phonelink.core.MeshStartParams
import com.zalvevex.phonelink.core.MeshSupervisor
import java.io.File
import java.net.InetAddress

/**
 * Runs the mesh node in [MeshService], bound from this process. This
 * manager builds [MeshStartParams] (control URL and device id from the
 * callers, credentials from [MeshKeyBox]), owns the [MeshSupervisor] state
 * machine, runs the internal loopback listener on the supervisor's serve
 * port, and binds/re-binds the service when it dies.
 */
internal class MeshManager(
    private val app: Context,
    private val meshDir: File,
    private val keyBox: MeshKeyBox,
    private val serverPort: () -> Int,
    private val meshControlUrl: () -> String?,
    private val deviceId: () -> String,
    private val handler: (HttpRequest) -> HttpResponse,
    private val onChanged: () -> Unit,
    private val schedule: (delayMs: Long, block: () -> Unit) -> Unit,
    private val log: (String) -> Unit = {}
) {
    // The supervisor calls rebind() through schedule, so a rebind can run on another thread.
    // rebind() takes this object's lock before binding.
    private val supervisor = MeshSupervisor(
        serverPort = serverPort,
        schedule = schedule,
        onRebind = { rebind() }
    )

    private var internalHttp: HttpServer? = null

    private var handlerThread: HandlerThread? = null
    private var incoming: Messenger? = null
    // These flags are read without the lock, by binder callbacks, restart() and the reply handler
    // thread, so writes must be visible across threads.
    @Volatile private var service: Messenger? = null
    @Volatile private var bound = false
    @Volatile private var binding = false
    @Volatile private var started = false
    // Last encoded params sent to the mesh process. Binding again while
    // bound or binding with equal params is a no-op; changed params unbind first.
    // Reset on stop().
    @Volatile private var lastParams: String? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            bound = true
            binding = false
            service = Messenger(binder)
            supervisor.onMeshProcessBound()
            log("mesh process bound")
            onChanged()
            // The bind intent carried the params; nothing to send here.
        }

        override fun onServiceDisconnected(name: ComponentName) = onDeath()

        override fun onBindingDied(name: ComponentName) = onDeath()

        override fun onNullBinding(name: ComponentName) = onDeath()
    }

    @Synchronized
    fun start() {
        started = true
        // started stays true even with no control URL. Nothing is bound then, and restart() and
        // rebind() return early until a URL exists.
        if (meshControlUrl() == null) return  // no control URL yet
        ensureHandlerThread()
        startInternalListener()
        bindNow()
    }

    /**
     * Stop: unbinds the mesh process and stops the internal listener.
     */
    @Synchronized
    fun stop() {
        started = false
        lastParams = null
        unbind()
        stopInternalListener()
        supervisor.onMeshStopped()
    }

    /**
     * While started: if bound and the supervisor allows it, ask the bound
     * mesh process to restart the node in place. Otherwise, or if sending
     * the message fails, fall back to unbinding and binding again.
     */
    fun restart(): Boolean {
        if (!started || meshControlUrl() == null) return false
        // Take a local copy because onDeath() can set service to null while this method runs.
        val previousService = service
        if (bound && previousService != null && supervisor.onRestartRequested()) {
            try {
                previousService.send(Message.obtain(null, MeshService.MSG_RESTART_NODE))
                log("mesh restart requested")
                onChanged()
                return true
            } catch (e: Exception) {
                log("mesh restart message failed: ${e.javaClass.simpleName}; re-binding")
            }
        }
        // started is checked again under the lock because stop() may have run since the unlocked
        // check above.
        synchronized(this) {
            if (!started) return false
            lastParams = null // force a rebind past the no-op guard
            unbind()
            supervisor.onMeshStopped()
            ensureHandlerThread()
            startInternalListener()
            bindNow()
        }
        onChanged()
        return true
    }

    fun state(): String = supervisor.state()

    fun host(): String? = supervisor.host()

    // Callers check meshControlUrl() for null before this. hostname is "phone-" plus at most eight
    // characters, so an id "abcdef123456" gives "phone-abcdef12". A missing key is sent as "".
    private fun buildParams(): MeshStartParams = MeshStartParams(
        controlUrl = meshControlUrl()!!,
        internalPort = supervisor.internalServePort(),
        hostname = "phone-" + deviceId().take(8),
        meshStateDir = meshDir.absolutePath,
        authKey = keyBox.read() ?: ""
    )

    private fun bindNow() {
        val params = buildParams()
        val encoded = MeshMessages.encodeStart(params)
        if (bound || binding) {
            // The whole encoding is compared, so a change to any field, including the key,
            // forces an unbind and a fresh bind.
            if (encoded == lastParams) return // already running, or binding, with this config
            unbind() // changed config: unbind before rebinding
        }
        lastParams = encoded
        supervisor.onMeshStarting()
        binding = true
        val intent = Intent(app, MeshService::class.java)
            .putExtra(MeshService.EXTRA_PARAMS, encoded)
            .putExtra(MeshService.EXTRA_REPLY, incoming)
        try {
            app.bindService(
                intent,
                connection,
                Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
            )
        } catch (e: Exception) {
            // Clearing binding lets a later unbind() return early.
            binding = false
            log("mesh bind failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun rebind() {
        if (!started || meshControlUrl() == null) return
        synchronized(this) {
            if (!started) return
            ensureHandlerThread()
            bindNow()
        }
    }

    // Releasing the dead connection means the next bindNow() starts a new one.
    // IllegalArgumentException means it was already released.
    private fun onDeath() {
        bound = false
        binding = false
        service = null
        supervisor.onMeshProcessDied()
        onChanged()
        try {
            app.unbindService(connection)
        } catch (_: IllegalArgumentException) {
            // already gone
        }
    }

    private fun unbind() {
        // Flags are cleared under the lock, but unbindService runs outside it.
        synchronized(this) {
            if (!bound && !binding) return
            bound = false
            binding = false
            service = null
        }
        try {
            app.unbindService(connection)
        } catch (_: IllegalArgumentException) {
            // already gone
        }
    }

    @Synchronized
    private fun startInternalListener() {
        // This is idempotent. Only one listener runs, on the supervisor's serve port.
        if (internalHttp != null) return
        val server = HttpServer(
            handler = handler,
            log = log,
            viaMesh = true
        )
        try {
            // It binds to loopback only, and requests must carry a session.
            server.start(
                InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)),
                supervisor.internalServePort()
            )
            internalHttp = server
        } catch (e: Exception) {
            // On failure internalHttp stays null, so the next start() or restart() tries again.
            log("mesh internal listener failed: ${e.message}")
        }
    }

    @Synchronized
    private fun stopInternalListener() {
        internalHttp?.stop()
        internalHttp = null
    }

    private fun ensureHandlerThread() {
        // The thread is created once and reused across restarts. stop() leaves it running.
        if (handlerThread != null) return
        val thread = HandlerThread("phonelink-mesh-main").also { it.start() }
        handlerThread = thread
        incoming = Messenger(Handler(thread.looper) { msg ->
            onMeshMessage(msg)
            true
        })
    }

    private fun onMeshMessage(msg: Message) {
        // Other message kinds, and reports with no data or an undecodable body, are dropped.
        if (msg.what != MeshService.MSG_REPORT) return
        val encoded = msg.data?.getString(MeshMessages.KEY_REPORT) ?: return
        val report = MeshMessages.decodeReport(encoded) ?: return
        if (supervisor.onReport(report)) clearUsedKey()
        onChanged()
    }

    /**
     * The node is running with the key it was given, so that one-shot key is no longer needed. A newer
     * key stored since then stays, and the params sent are kept as a running node with no key has them,
     * so the next start() is still a no-op.
     */
    @Synchronized
    private fun clearUsedKey() {
        val sent = lastParams?.let { MeshMessages.decodeStart(it) } ?: return
        if (sent.authKey.isEmpty() || sent.authKey != keyBox.read()) return
        try {
            keyBox.clear()
            lastParams = MeshMessages.encodeStart(sent.copy(authKey = ""))
        } catch (e: Exception) {
            log("mesh key clear failed: ${e.message}")
        }
    }
}
