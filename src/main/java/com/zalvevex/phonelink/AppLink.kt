package com.zalvevex.phonelink

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.zalvevex.phonelink.core.AppPhoneCredentials
import com.zalvevex.phonelink.core.AppPhoneLink
import com.zalvevex.phonelink.core.Consent
import com.zalvevex.phonelink.core.HidCommands
import com.zalvevex.phonelink.core.InputEvents
import com.zalvevex.phonelink.core.InputResult
import com.zalvevex.phonelink.core.LinkListener
import com.zalvevex.phonelink.core.PairFailure
import com.zalvevex.phonelink.core.ProjectionReport
import com.zalvevex.phonelink.core.ScreenHost
import com.zalvevex.phonelink.core.ScreenShareSession
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The process singleton around [AppPhoneLink]: screen sharing and remote input through the account.
 * It keeps the one [ScreenShareSession], the pairing UI state, and the listeners (called from any
 * thread; the screens hop to the UI thread themselves).
 */
object AppLink : LinkListener {
    /** Default account cloud; the `cloud_base_url` setting in [PREFS] overrides it. */
    const val DEFAULT_BASE_URL = "https://link.zalvevex.example"
    const val PREFS = "app_link"
    const val KEY_BASE_URL = "cloud_base_url"

    @Volatile private var app: Context? = null
    lateinit var link: AppPhoneLink
        private set
    val session = ScreenShareSession()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    // A cancel cannot stop a redeem in flight, so callbacks from an older pairing are dropped.
    private val generation = AtomicInteger()
    @Volatile private var pairGeneration = -1

    @Volatile var pairing = false
        private set
    @Volatile var pairCode: String? = null
        private set
    @Volatile var pairError: String? = null
        private set
    @Volatile var controlConnected = false
        private set

    /** The connected accessibility service, the same handle as [ServerController.ops]. */
    val ops: PhoneLinkAccessibilityService.Ops? get() = ServerController.ops

    val isPaired: Boolean get() = app != null && link.isPaired

    @Synchronized
    fun init(context: Context) {
        if (app != null) return
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val store = PrefsCredentialStore(PrefsStore(prefs), KeystoreSealer(SEAL_ALIAS))
        val base = store.load()?.cloudBaseUrl ?: prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL
        link = AppPhoneLink(
            base, OkHttpLink.http, OkHttpLink.sockets, store, OkHttpLink.runtime,
            host = Host(ctx), input = Input, deviceModel = Build.MODEL, listener = this,
            hid = HidCommands(BluetoothRemote.also { it.init(ctx) }),
        )
        app = ctx
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    private fun changed() = listeners.forEach { it() }

    fun credentials(): AppPhoneCredentials? = if (app != null) link.credentials() else null

    fun ensureControl() { if (isPaired) link.startControl() }

    fun shareStateChanged() {
        if (app != null) link.stateChanged()
        changed()
    }

    fun pair(code: String, name: String?) {
        pairGeneration = generation.incrementAndGet()
        pairing = true
        pairCode = null
        pairError = null
        changed()
        link.pair(code, name)
    }

    fun cancelPairing() {
        // AppPhoneLink emits no callback for a cancel, so the state is reset here.
        generation.incrementAndGet()
        link.cancelPairing()
        pairing = false
        pairCode = null
        changed()
    }

    fun unpair(context: Context) {
        ProjectionService.stopShare(context, "unpaired")
        link.unpair()
        pairing = false
        pairCode = null
        controlConnected = false
        changed()
    }

    fun consentRequested() {
        session.consentRequested()
        shareStateChanged()
    }

    fun consentDenied() {
        session.consentDenied()
        shareStateChanged()
    }

    /** The share's state for the phone server's screen_service. */
    fun projectionReport(): ProjectionReport =
        session.report(System.currentTimeMillis(), isPaired, controlConnected, ops != null)

    private fun current() = pairGeneration == generation.get()

    override fun onPairCode(code: String) {
        if (!current()) return
        pairCode = code
        changed()
    }

    override fun onPaired(credentials: AppPhoneCredentials) {
        pairing = false
        pairCode = null
        pairError = null
        changed()
        ensureControl()
    }

    override fun onPairFailed(reason: PairFailure, message: String) {
        if (!current()) return
        pairError = message
        pairing = false
        pairCode = null
        changed()
    }

    override fun onControlConnected(connected: Boolean) {
        controlConnected = connected
        changed()
    }

    override fun onUnpaired() {
        app?.let { ProjectionService.stopShare(it, "unpaired") }
        pairing = false
        pairCode = null
        controlConnected = false
        changed()
    }

    private class Host(private val ctx: Context) : ScreenHost {
        override fun foreground(): Boolean = ActivityManager.RunningAppProcessInfo()
            .also { ActivityManager.getMyMemoryState(it) }
            .importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        override fun canTap(): Boolean = ops != null
        override fun consent(): Consent = session.consent()
        override fun keyboard(): Any? = BluetoothRemote.state().toJson()
        override fun onScreenRequest() = ShareNotifications.showRequest(ctx)
    }

    /**
     * `{"events":[…]}` in video pixels, mapped to the display by the share's geometry: `tap {x,y}`,
     * `swipe {x1,y1,x2,y2,ms}`, `text {text}`, `key {key: back|home|recents}`. Events are ignored
     * while no share runs or the accessibility service is not connected.
     */
    private object Input : InputEvents {
        override fun handle(params: JSONObject): InputResult {
            val events = params.optJSONArray("events") ?: return InputResult(0, 0)
            val ops = ops
            val g = session.geometry()
            if (ops == null || g == null) return InputResult(0, events.length())
            val sx = g.displayWidth.toFloat() / g.videoWidth
            val sy = g.displayHeight.toFloat() / g.videoHeight
            var handled = 0
            for (i in 0 until events.length()) {
                val e = events.optJSONObject(i) ?: continue
                val ok = when (e.optString("type")) {
                    "tap" -> ops.tap(e.optDouble("x").toFloat() * sx, e.optDouble("y").toFloat() * sy)
                    "swipe" -> ops.swipe(
                        e.optDouble("x1").toFloat() * sx, e.optDouble("y1").toFloat() * sy,
                        e.optDouble("x2").toFloat() * sx, e.optDouble("y2").toFloat() * sy,
                        e.optLong("ms", 300),
                    )
                    "text" -> ops.typeText(e.optString("text"))
                    "key" -> ops.press(e.optString("key"))
                    else -> false
                }
                if (ok) handled++
            }
            return InputResult(handled, events.length() - handled)
        }
    }

    private const val SEAL_ALIAS = "app_link_v1"
}
