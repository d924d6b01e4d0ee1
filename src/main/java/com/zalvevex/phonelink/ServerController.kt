package com.zalvevex.phonelink

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalvevex.phonelink.core.AdbClient
import com.zalvevex.phonelink.core.AdbException
import com.zalvevex.phonelink.core.AdbIdentity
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
import com.zalvevex.phonelink.core.RpcException
import com.zalvevex.phonelink.core.SecureEnvelope
import com.zalvevex.phonelink.core.ShellServerProtocol
import com.zalvevex.phonelink.core.toHex
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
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
    /** Setting: where this phone's adbd listens. */
    const val KEY_ADB_ADDRESS = "adb_address"
    private const val DEFAULT_ADB_ADDRESS = "127.0.0.1:5555"
    // The shell server, pushed by the desktop app, listens on the phone's loopback.
    private const val SHELL_JAR = "/data/local/tmp/zalvevex-shell.jar"
    private const val SHELL_CLASS = "com.zalvevex.shell.Server"
    private const val SHELL_PORT = 27183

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
    private lateinit var kv: PrefsStore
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
        kv = PrefsStore(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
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
        phoneServer = PhoneServer(auth, RpcDispatcher(this, log = ::log), config = ::config, log = ::log, streams = ::openStream)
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
        stopServer()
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
        meshState = mesh.state(), meshHost = mesh.host(),
        screenState = if (!adbKeys.hasKey()) "not_set_up" else if (shellServerUp()) "running" else "stopped",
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

    /** Runs the command through this phone's adbd once an ADB key is provisioned. */
    override fun shell(command: String): String {
        val adb = adb() ?: return super.shell(command)
        return try {
            adb.shell(command)
        } catch (e: AdbException) {
            throw RpcException.typed("shell_failed", e.message ?: "adbd refused the command")
        }
    }

    /** The shell server, launched through adbd when it is not up yet, and the app's own projection. */
    override fun screenService(): ScreenServiceStatus {
        val ctx = app ?: return super.screenService()
        AppLink.init(ctx)
        val projection = AppLink.projectionReport()
        val adb = adb() ?: return super.screenService().copy(projection = projection)
        val launch = ShellServerProtocol.LaunchLines(listOf(
            "CLASSPATH=$SHELL_JAR nohup app_process / $SHELL_CLASS token=${shellToken()} port=$SHELL_PORT >/dev/null 2>&1 &",
        ))
        if (!shellServerUp()) {
            lastShellError = try {
                launch.lines.forEach { adb.shell(it) }
                null
            } catch (e: AdbException) {
                e.message
            }
            // The server binds its port shortly after the launch returns.
            repeat(30) { if (!shellServerUp()) Thread.sleep(100) }
        }
        val up = shellServerUp()
        return ScreenServiceStatus(up, if (up) "running" else "error",
            if (up) null else lastShellError ?: "The shell server did not start", launch, projection)
    }

    @Volatile private var lastShellError: String? = null

    /** adbd on this phone, at the `adb_address` setting (host:port), with the provisioned key. */
    private fun adb(): AdbClient? {
        val key = adbKeys.read() ?: return null
        val address = kv.getString(KEY_ADB_ADDRESS) ?: DEFAULT_ADB_ADDRESS
        return AdbClient(AdbIdentity.fromPkcs8(key)) {
            Socket(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())
        }
    }

    private fun shellToken() = adbKeys.shellToken { SecureEnvelope.randomBytes(16).toHex() }

    private fun shellServerUp(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), SHELL_PORT), 300); true }
    } catch (_: IOException) {
        false
    }

    /** A stream from the shell server: the token, then the command; it answers `OK` or `ERR <why>`. */
    private fun openStream(command: String): Socket {
        val socket = try {
            Socket(InetAddress.getLoopbackAddress(), SHELL_PORT)
        } catch (_: IOException) {
            throw IOException("The screen service isn't running. Ask for screen_service to start it.")
        }
        socket.getOutputStream().apply { write("${shellToken()}\n$command\n".toByteArray()); flush() }
        val answer = ByteArrayOutputStream()
        while (true) {
            val b = socket.getInputStream().read()
            if (b < 0 || b == '\n'.code) break
            answer.write(b)
        }
        val line = answer.toString(Charsets.UTF_8.name())
        if (line == "OK") return socket
        socket.close()
        throw IOException(line.removePrefix("ERR ").ifBlank { "The shell server refused the stream" })
    }
}
