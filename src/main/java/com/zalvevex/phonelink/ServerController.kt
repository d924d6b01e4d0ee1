package com.zalvevex.phonelink

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalvevex.phonelink.core.AdbKeyBox
import com.zalvevex.phonelink.core.AppSettings
import com.zalvevex.phonelink.core.AuthManager
import com.zalvevex.phonelink.core.DeviceOps
import com.zalvevex.phonelink.core.HoldNotice
import com.zalvevex.phonelink.core.HttpServer
import com.zalvevex.phonelink.core.KeyValueSessionStore
import com.zalvevex.phonelink.core.MeshKeyBox
import com.zalvevex.phonelink.core.PhoneServer
import com.zalvevex.phonelink.core.RpcDispatcher
import com.zalvevex.phonelink.core.ScreenServiceStatus
import com.zalvevex.phonelink.core.ServerConfig
import com.zalvevex.phonelink.core.ServerHooks
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The process singleton that owns the phone server: settings, pairing and sessions, the HTTP
 * server, the mesh node and the sealed keys. [PhoneLinkService] only keeps the process in the
 * foreground while it runs.
 */
object ServerController : ServerHooks {
    private const val TAG = "PhoneLink"
    private const val PREFS = "phonelink"
    private const val SEAL_ALIAS = "phonelink_v1"
    /** Lets an RPC's reply reach the caller before the server it came through goes away. */
    private const val REPLY_GRACE_MS = 300L

    @Volatile private var app: Context? = null
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    lateinit var settings: AppSettings
        private set
    lateinit var auth: AuthManager
        private set
    lateinit var pairing: PairingNotifier
        private set
    private lateinit var adbKeys: AdbKeyBox
    private lateinit var meshKeys: MeshKeyBox
    private lateinit var phoneServer: PhoneServer
    private lateinit var mesh: MeshManager

    /** The connected accessibility service; null while Android has not bound it. */
    @Volatile var ops: PhoneLinkAccessibilityService.Ops? = null

    private var http: HttpServer? = null
    @Volatile private var lastError: String? = null

    @Synchronized
    fun init(context: Context) {
        if (app != null) return
        val ctx = context.applicationContext
        val kv = PrefsStore(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
        val sealer = KeystoreSealer(SEAL_ALIAS)
        settings = AppSettings(kv, { Build.MODEL ?: "Android phone" }, { UUID.randomUUID().toString().replace("-", "") })
        adbKeys = AdbKeyBox(kv, sealer)
        meshKeys = MeshKeyBox(kv, sealer)
        pairing = PairingNotifier(ctx)
        auth = AuthManager(
            KeyValueSessionStore(kv, sealer),
            consumeArmedGrant = { local -> settings.consumeArmedGrant(local, System.currentTimeMillis()) },
        ).also {
            it.approver = pairing
            it.onSessionsChanged = ::notifyChanged
        }
        phoneServer = PhoneServer(auth, RpcDispatcher(this, log = ::log), config = ::config, log = ::log, streams = null)
        mesh = MeshManager(
            app = ctx, meshDir = File(ctx.filesDir, "mesh"), keyBox = meshKeys,
            serverPort = { settings.port }, meshControlUrl = { settings.meshControlUrl },
            deviceId = { settings.deviceId }, handler = phoneServer::handle, onChanged = ::notifyChanged,
            schedule = { delayMs, block -> main.postDelayed(block, delayMs) }, log = ::log,
        )
        app = ctx
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /** Tells the screens and the service notification that something changed; safe before [init]. */
    fun notifyChanged() {
        listeners.forEach { it() }
        app?.let { PhoneLinkService.refreshNotification(it) }
    }

    fun log(msg: String) { Log.i(TAG, msg) }

    @Synchronized
    fun isRunning(): Boolean = http?.isRunning == true

    fun statusLine(): String {
        val s = settings
        return when {
            isRunning() -> "Running on port ${s.port} · " +
                (if (s.allowRemote) "reachable on your network" else "this phone only") +
                mesh.state().let { if (it == "stopped") "" else " · mesh $it" }
            s.userStopped -> "Stopped"
            else -> lastError?.let { "Not running: $it" } ?: "Not running"
        }
    }

    /** Listens on [AppSettings.port]: loopback only unless remote access is allowed. No-op if running. */
    fun startServer() {
        synchronized(this) {
            if (http?.isRunning == true) return
            val server = HttpServer(phoneServer::handle, log = ::log)
            try {
                server.start(if (settings.allowRemote) null else InetAddress.getLoopbackAddress(), settings.port)
                http = server
                lastError = null
            } catch (e: Exception) {
                lastError = e.message ?: e.javaClass.simpleName
                log("server start failed: $lastError")
                return
            }
        }
        syncMesh()
        notifyChanged()
    }

    /** Stops and starts again with the current bind and port; the mesh follows the new port. */
    fun restartServer() {
        synchronized(this) {
            http?.stop()
            http = null
        }
        mesh.stop()
        startServer()
    }

    /** The mesh runs while the server runs and a control URL is set. */
    fun syncMesh() {
        if (isRunning() && settings.meshControlUrl != null) mesh.start() else mesh.stop()
    }

    private fun stopServer() {
        synchronized(this) {
            http?.stop()
            http = null
        }
        mesh.stop()
    }

    fun startByUser(ctx: Context) {
        settings.userStopped = false
        startServer()
        PhoneLinkService.start(ctx)
        notifyChanged()
    }

    fun stopByUser(ctx: Context) {
        settings.userStopped = true
        stopServer()
        PhoneLinkService.stop(ctx)
        notifyChanged()
    }

    fun storeMeshAuthKey(key: String) = meshKeys.store(key)

    fun storeAdbKey(pkcs8: ByteArray) = adbKeys.store(pkcs8)

    // ── ServerHooks ──────────────────────────────────────────────────────

    override fun config(): ServerConfig = settings.serverConfig().copy(
        meshState = mesh.state(), meshHost = mesh.host(), screenState = screenService().state,
    )

    override fun applyConfig(allowRemote: Boolean?, port: Int?, deviceName: String?) {
        val s = settings
        val rebind = (allowRemote != null && allowRemote != s.allowRemote) || (port != null && port != s.port)
        allowRemote?.let { s.allowRemote = it }
        port?.let { s.port = it }
        deviceName?.let { s.deviceName = it }
        if (rebind && isRunning()) main.postDelayed({ restartServer() }, REPLY_GRACE_MS)
        notifyChanged()
    }

    override fun scheduleStop() {
        val ctx = app ?: return
        main.postDelayed({ stopByUser(ctx) }, REPLY_GRACE_MS)
    }

    override fun requestMeshRestart(deferred: Boolean): Boolean {
        if (!isRunning() || settings.meshControlUrl == null) return false
        if (!deferred) return mesh.restart()
        main.postDelayed({ mesh.restart() }, REPLY_GRACE_MS)
        return true
    }

    override fun holdNotice(waiting: Boolean, effect: String, app: String, timeoutMs: Long) {
        val ctx = this.app ?: return
        if (waiting) Notifications.showHold(ctx, HoldNotice.body(effect, app), timeoutMs)
        else Notifications.clearHold(ctx)
    }

    override fun device(): DeviceOps? = ops

    override fun screenService(): ScreenServiceStatus {
        val ctx = app ?: return super.screenService()
        AppLink.init(ctx)
        return super.screenService().copy(projection = AppLink.projectionReport())
    }
}
