package com.zalvevex.phonelink.core

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONObject

/**
 * The app-level phone link. One instance carries the whole lifecycle: pair, store the
 * credential, open the sealed control socket, dispatch the relay's commands to the action
 * surfaces, and run its own session ingest. Mutable state is guarded by [lock].
 */
class AppPhoneLink(
    private val cloudBaseUrl: String,
    private val http: JsonHttp,
    private val sockets: SocketConnector,
    private val store: CredentialStore,
    private val runtime: LinkRuntime,
    private val host: ScreenHost,
    private val input: InputEvents,
    private val deviceModel: String,
    private val listener: LinkListener = object : LinkListener {},
    private val hid: HidCommands? = null,
    private val newPrivateKey: () -> ByteArray = { X25519.generatePrivateKey() },
) {
    private val lock = Any()

    @Volatile
    private var credentials: AppPhoneCredentials? = store.load()

    val isPaired: Boolean get() = credentials != null

    fun credentials(): AppPhoneCredentials? = credentials

    // ── Pairing ───────────────────────────────────────────────────────────

    /**
     * Redeem a claim code. Strips spaces and dashes from the code, registers, and returns
     * the facts pairing needs. Blocking.
     */
    fun redeem(code: String, name: String?): Registration {
        val normalized = code.filter { it != ' ' && it != '-' }.uppercase()
        val body = JSONObject().put("code", normalized)
        if (!name.isNullOrBlank()) body.put("name", name)
        val reply = post("/api/v1/app-phones/claim/redeem", emptyMap(), body.toString())
        if (reply.status !in 200..299) {
            val message = when (reply.status) {
                401 -> "That code is wrong or has expired. Ask for a new one."
                429 -> "Too many tries. Wait a few minutes."
                else -> reply.message() ?: "Could not redeem the code (${reply.status})"
            }
            throw RelayFailure(reply.status, message)
        }
        val json = JSONObject(reply.body)
        return Registration(
            phoneId = json.getString("phoneId").lowercase(),
            runtimeDeviceId = json.getString("runtimeDeviceId"),
            appPhoneKey = json.getString("appPhoneKey"),
            name = name?.takeIf { it.isNotBlank() } ?: deviceModel,
        )
    }

    /**
     * Get the socket URL for [endpoint]. The key travels in a header and the path in the
     * body; the reply carries either a ready `url` or a `ticket` the URL is built from.
     */
    internal fun socketUrl(
        endpoint: String,
        phoneId: String,
        runtimeDeviceId: String,
        appPhoneKey: String,
    ): String {
        val encodedPhone = phoneId.enc()
        val path = "/api/v1/phones/app/$endpoint?phone=$encodedPhone"
        val reply = post(
            "/api/v1/app-phones/$encodedPhone/socket-ticket",
            headers = mapOf("x-zalvevex-app-phone-key" to appPhoneKey),
            body = JSONObject().put("path", path).toString(),
        )
        if (reply.status !in 200..299) {
            throw RelayFailure(reply.status, reply.message() ?: "Ticket request failed (${reply.status})")
        }
        val json = JSONObject(reply.body)
        json.optString("url").takeIf { it.isNotEmpty() }?.let { return it }
        val ticket = json.optString("ticket").takeIf { it.isNotEmpty() }
            ?: throw RelayFailure(0, "No ticket in the reply")
        val host = when {
            cloudBaseUrl.trimEnd(*charArrayOf()).startsWith("https://") ->
                "wss://" + cloudBaseUrl.trimEnd(*charArrayOf()).removePrefix("https://")
            cloudBaseUrl.trimEnd(*charArrayOf()).startsWith("http://") ->
                "ws://" + cloudBaseUrl.trimEnd(*charArrayOf()).removePrefix("http://")
            else -> throw RelayFailure(0, "Bad cloud URL")
        }
        return "$host/api/v1/runtime-devices/${runtimeDeviceId.enc()}/socket?ticket=${ticket.enc()}"
    }

    private fun post(path: String, headers: Map<String, String>, body: String): HttpReply =
        http.postJson(
            "${cloudBaseUrl.trimEnd(*charArrayOf())}$path",
            headers + mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
            body,
        )

    private fun HttpReply.message(): String? = try {
        JSONObject(body).let { it.optString("message").ifEmpty { it.optString("error") }.ifEmpty { null } }
    } catch (_: Exception) {
        null
    }

    /**
     * Pair with a claim code. Events come back on [LinkListener.onPairCode],
     * [LinkListener.onPaired], [LinkListener.onPairFailed].
     */
    fun pair(code: String, name: String?) {
        cancelPairing()
        runtime.background {
            val registration = try {
                redeem(code, name)
            } catch (failure: RelayFailure) {
                listener.onPairFailed(PairFailure.REFUSED, failure.message ?: "Refused")
                return@background
            } catch (_: Exception) {
                listener.onPairFailed(PairFailure.NETWORK, "Could not reach Zalvevex. Check the connection.")
                return@background
            }
            runPairing(registration)
        }
    }

    fun cancelPairing() {
        val pending = synchronized(lock) {
            val p = pairConn
            pairConn = null
            pairTimeout?.cancel()
            pairTimeout = null
            p
        }
        pending?.let {
            it.dead = true
            it.link?.close(1001, "cancelled")
        }
    }

    private var pairConn: PairConn? = null
    private var pairTimeout: Cancellable? = null

    private fun runPairing(reg: Registration) {
        val url = try {
            socketUrl("pair", reg.phoneId, reg.runtimeDeviceId, reg.appPhoneKey)
        } catch (failure: RelayFailure) {
            listener.onPairFailed(PairFailure.REFUSED, failure.message ?: "Refused")
            return
        } catch (_: Exception) {
            listener.onPairFailed(PairFailure.NETWORK, "Could not reach Zalvevex. Check the connection.")
            return
        }
        val priv = newPrivateKey()
        val conn = PairConn(reg, priv, X25519.publicKey(priv))
        synchronized(lock) {
            pairConn = conn
            pairTimeout = runtime.schedule(APPROVAL_TIMEOUT_MS) {
                failPair(conn, PairFailure.TIMED_OUT, "Nobody approved in time. Try again.")
            }
        }
        synchronized(conn) { conn.link = sockets.connect(url, conn) }
    }

    private fun failPair(conn: PairConn, reason: PairFailure, message: String) {
        synchronized(lock) {
            if (pairConn !== conn || conn.dead) return
            conn.dead = true
            pairConn = null
            pairTimeout?.cancel()
            pairTimeout = null
        }
        conn.link?.close(1000, "done")
        listener.onPairFailed(reason, message)
    }

    fun unpair() {
        stopControl()
        cancelPairing()
        store.clear()
        credentials = null
    }

    private inner class PairConn(
        val reg: Registration,
        val priv: ByteArray,
        val pub: ByteArray,
    ) : SocketListener {
        @Volatile
        var dead = false

        @Volatile
        var link: SocketLink? = null
        private var nodePub: ByteArray? = null

        override fun onOpen() {
            // The socket can open before connect() returns; this waits until the link is stored.
            synchronized(this) { link }?.sendText(
                JSONObject()
                    .put("type", "hello")
                    .put("phoneId", reg.phoneId)
                    .put("name", reg.name)
                    .put("model", deviceModel)
                    .put("", Base64.getEncoder().encodeToString(pub))
                    .put("platform", "android")
                    .toString(),
            )
        }

        override fun onText(text: String) {
            if (dead) return
            val json = try {
                JSONObject(text)
            } catch (_: Exception) {
                return
            }
            (json.opt("") as? String)?.let { encoded ->
                val key = try {
                    Base64.getDecoder().decode(encoded)
                } catch (_: IllegalArgumentException) {
                    null
                }
                if (key != null && key.size == 32) {
                    val known = nodePub
                    if (known != null && !known.contentEquals(key)) {
                        failPair(this, PairFailure.KEY_MISMATCH, "The key changed during pairing. Try again.")
                        return
                    }
                    if (known == null) {
                        nodePub = key
                        listener.onPairCode(pairCode(pub, key))
                    }
                }
            }
            when (json.opt("type")) {
                "denied" -> failPair(this, PairFailure.DENIED, "The owner declined this phone.")
                "approved" -> {
                    val node = nodePub ?: run {
                        failPair(this, PairFailure.CLOSED, "Pairing ended early. Try again.")
                        return
                    }
                    val key = try {
                        sessionKey(priv, node, reg.phoneId)
                    } catch (_: IllegalArgumentException) {
                        failPair(this, PairFailure.KEY_MISMATCH, "The key exchange failed. Try again.")
                        return
                    }
                    val creds = AppPhoneCredentials(
                        phoneId = reg.phoneId,
                        name = reg.name,
                        runtimeDeviceId = reg.runtimeDeviceId,
                        appPhoneKey = reg.appPhoneKey,
                        sessionKeyHex = key.toHex(),
                        cloudBaseUrl = cloudBaseUrl.trimEnd(*charArrayOf()),
                    )
                    synchronized(lock) {
                        if (pairConn !== this || dead) return
                        dead = true
                        pairConn = null
                        pairTimeout?.cancel()
                        pairTimeout = null
                    }
                    store.save(creds)
                    credentials = creds
                    link?.close(1000, "paired")
                    listener.onPaired(creds)
                }
            }
        }

        override fun onBinary(bytes: ByteArray) = onText(String(bytes, Charsets.UTF_8))

        override fun onClosed() = failPair(this, PairFailure.CLOSED, "The connection closed before the owner approved.")
    }

    // ── The control socket ────────────────────────────────────────────────

    private var control: ControlConn? = null

    private var controlWanted = false
    private var retry: Cancellable? = null
    private var retryDelayMs = 1_000L

    /** Keep the sealed control socket open, reconnecting on drops, until told to stop. */
    fun startControl() {
        synchronized(lock) {
            if (controlWanted) return
            controlWanted = true
            retryDelayMs = 1_000L
        }
        connectControl()
    }

    fun stopControl() {
        val conn = synchronized(lock) {
            controlWanted = false
            retry?.cancel()
            retry = null
            val c = control
            control = null
            c
        }
        conn?.let {
            it.dead = true
            it.link?.close(1001, "stop")
            if (it.open) listener.onControlConnected(false)
        }
    }

    /** The local state changed — tell the relay now. */
    fun stateChanged() {
        val conn = synchronized(lock) { control } ?: return
        if (!conn.open) return
        sendSealed(conn, stateFrame())
    }

    private fun stateFrame(): JSONObject = JSONObject()
        .put("type", "state")
        .put("foreground", host.foreground())
        .put("browserOpen", false)
        .put("", host.canTap())
        .put("consent", host.consent().wire)
        .also { frame -> host.keyboard()?.let { frame.put("keyboard", it) } }

    private fun connectControl() {
        runtime.background {
            val creds = credentials ?: return@background
            if (!synchronized(lock) { controlWanted && control == null }) return@background
            val url = try {
                socketUrl("control", creds.phoneId, creds.runtimeDeviceId, creds.appPhoneKey)
            } catch (failure: RelayFailure) {
                if (failure.isFatal) revoked() else scheduleRetry()
                return@background
            } catch (_: Exception) {
                scheduleRetry()
                return@background
            }
            val key = creds.sessionKey ?: run {
                revoked()
                return@background
            }
            val conn = ControlConn(key)
            synchronized(lock) {
                if (!controlWanted || control != null) return@background
                control = conn
            }
            synchronized(conn) { conn.link = sockets.connect(url, conn) }
        }
    }

    private fun scheduleRetry() {
        synchronized(lock) {
            if (!controlWanted) return
            val wait = retryDelayMs
            retryDelayMs = min(retryDelayMs * 2, 30_000L)
            retry?.cancel()
            retry = runtime.schedule(wait) { connectControl() }
        }
    }

    private fun revoked() {
        stopControl()
        store.clear()
        credentials = null
        listener.onUnpaired()
    }

    private inner class ControlConn(val key: ByteArray) : SocketListener {
        @Volatile
        var dead = false

        @Volatile
        var link: SocketLink? = null

        @Volatile
        var open = false

        override fun onOpen() {
            synchronized(this) {} // waits until connect() has stored the link
            if (dead) return
            open = true
            synchronized(lock) { retryDelayMs = 1_000L }
            sendSealed(this, stateFrame())
            listener.onControlConnected(true)
        }

        override fun onText(text: String) {
            if (dead) return
            val frame = openSealed(text, key) ?: return
            if (frame.opt("type") == "screen_request") {
                host.onScreenRequest()
                return
            }
            // No id means nothing to answer.
            val id = frame.opt("") ?: return
            val method = frame.opt("method") as? String ?: return
            val params = frame.optJSONObject("params") ?: JSONObject()
            // One command at a time, in arrival order.
            runtime.serial { reply(this@ControlConn, id, method, params) }
        }

        override fun onBinary(bytes: ByteArray) = onText(String(bytes, Charsets.UTF_8))

        override fun onClosed() {
            val wasOpen = open
            open = false
            hid?.releaseAll() // never strand a pressed finger
            val removed = synchronized(lock) {
                if (control === this) {
                    control = null
                    true
                } else {
                    false
                }
            }
            if (removed && !dead) {
                dead = true
                if (wasOpen) listener.onControlConnected(false)
                scheduleRetry()
            }
        }
    }

    private fun reply(conn: ControlConn, id: Any, method: String, params: JSONObject) {
        val frame = JSONObject().put("", id)
        try {
            when {
                method == "input.events" -> {
                    val result = input.handle(params)
                    frame.put(
                        "result",
                        JSONObject().put("handled", result.handled).put("ignored", result.ignored),
                    )
                }
                method == "screen.prompt" -> {
                    host.onScreenRequest()
                    frame.put("result", JSONObject().put("shown", true).put("live", host.consent() == Consent.GRANTED))
                }
                method in HidCommands.METHODS -> {
                    val hidCommands = hid
                        ?: throw RpcException(-32601, "Unknown method $method", "unknown_method")
                    frame.put("result", hidCommands.handle(method, params))
                }
                else ->
                    frame.put("error", JSONObject().put("code", "unknown_method").put("message", "Unknown method $method"))
            }
        } catch (failure: RpcException) {
            frame.put("error", JSONObject().put("code", failure.type ?: "internal").put("message", failure.message ?: ""))
        } catch (failure: Exception) {
            frame.put("error", JSONObject().put("code", "internal").put("message", failure.message ?: "error"))
        }
        if (!conn.dead) sendSealed(conn, frame)
    }

    // ── The session ingest ────────────────────────────────────────────────

    interface IngestListener {
        /** Both directions are live. */
        fun onReady() {}
        fun onControl(type: String) {}
        fun onClosed() {}
        fun onFatal(message: String) {}
    }

    /**
     * Run a sealed ingest socket. It reconnects with backoff until finished; a refused
     * credential unpairs and stops it.
     */
    fun openIngest(listener: IngestListener): IngestChannel = IngestChannel(listener).also { it.connect() }

    inner class IngestChannel(private val ingestListener: IngestListener) {
        @Volatile
        var isReady = false
            private set

        private var conn: IngestConn? = null
        private var retryTask: Cancellable? = null
        private var delayMs = 1_000L
        private var finished = false

        internal fun connect() {
            runtime.background {
                val creds = credentials
                val key = creds?.sessionKey
                if (creds == null || key == null) {
                    ingestListener.onFatal("This phone is no longer paired.")
                    return@background
                }
                if (!synchronized(lock) { !finished && conn == null }) return@background
                val url = try {
                    socketUrl("ingest", creds.phoneId, creds.runtimeDeviceId, creds.appPhoneKey)
                } catch (failure: RelayFailure) {
                    if (failure.isFatal) {
                        revoked()
                        ingestListener.onFatal("This phone is no longer paired. Pair it again.")
                    } else later()
                    return@background
                } catch (_: Exception) {
                    later()
                    return@background
                }
                val next = IngestConn(key)
                synchronized(lock) {
                    if (finished || conn != null) return@background
                    conn = next
                }
                synchronized(next) { next.link = sockets.connect(url, next) }
            }
        }

        private fun later() {
            synchronized(lock) {
                if (finished) return
                val wait = delayMs
                delayMs = min(delayMs * 2, 15_000L)
                retryTask = runtime.schedule(wait) { connect() }
            }
        }

        /** Send one sealed packet. False when the socket isn't ready or the send fails. */
        fun send(packet: ByteArray): Boolean {
            val ingest = synchronized(lock) { conn }
            if (ingest == null || !isReady) return false
            val frame = seal(packet, ingest.key) ?: return false
            return ingest.link?.sendBinary(frame) == true
        }

        /** Graceful wind-down: send the final frame, then close with 1000. */
        fun finish(last: ByteArray?) {
            val ingest = synchronized(lock) {
                finished = true
                retryTask?.cancel()
                retryTask = null
                val c = conn
                conn = null
                c
            }
            ingest ?: return
            if (isReady && last != null) {
                seal(last, ingest.key)?.let { ingest.link?.sendBinary(it) }
            }
            isReady = false
            ingest.dead = true
            ingest.link?.close(1000, "done")
        }

        private inner class IngestConn(val key: ByteArray) : SocketListener {
            @Volatile
            var dead = false

            @Volatile
            var link: SocketLink? = null

            override fun onOpen() {
                synchronized(this) {} // waits until connect() has stored the link
                if (dead) return
                isReady = true
                synchronized(lock) { delayMs = 1_000L }
                ingestListener.onReady()
            }

            override fun onText(text: String) {
                if (dead) return
                var json = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return
                }
                if (SecureEnvelope.looksLikeEnvelope(json)) {
                    json = openSealed(text, key) ?: return
                }
                val type = json.opt("type") as? String ?: return
                ingestListener.onControl(type)
            }

            override fun onBinary(bytes: ByteArray) = onText(String(bytes, Charsets.UTF_8))

            override fun onClosed() {
                val removed = synchronized(lock) {
                    if (conn === this) {
                        conn = null
                        true
                    } else {
                        false
                    }
                }
                if (removed && !dead) {
                    dead = true
                    if (isReady) {
                        isReady = false
                        ingestListener.onClosed()
                    }
                    later()
                }
            }
        }
    }

    // ── Sealed framing ────────────────────────────────────────────────────

    /** Seal a JSON frame as a request envelope and send it on the control socket. */
    private fun sendSealed(conn: ControlConn, obj: JSONObject) {
        val frame = SecureEnvelope.sealRequest(
            conn.key,
            obj.toString(),
            runtime.nowMs() / 1000,
            SecureEnvelope.randomBytes(16),
        )
        conn.link?.sendText(frame.toString())
    }

    /** Open an inbound sealed frame; null for anything that isn't authentic and timely. */
    private fun openSealed(text: String, key: ByteArray): JSONObject? {
        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            return null
        }
        if (!SecureEnvelope.looksLikeEnvelope(json)) return null
        val envelope = try {
            SecureEnvelope.parse(json)
        } catch (_: SecureEnvelope.Failure) {
            return null
        }
        if (envelope.tokId != SecureEnvelope.tokenId(key)) return null
        val now = runtime.nowMs() / 1000
        if (abs(now - envelope.ts) > SecureEnvelope.TIMESTAMP_WINDOW_S) return null
        synchronized(lock) {
            seenNonces.entries.removeAll { now - it.value > 240L }
            if (seenNonces.containsKey(envelope.nonceHex)) return null
        }
        val plain = try {
            SecureEnvelope.open(envelope, key)
        } catch (_: SecureEnvelope.Failure) {
            return null
        }
        synchronized(lock) { seenNonces[envelope.nonceHex] = now }
        return try {
            JSONObject(plain)
        } catch (_: Exception) {
            null
        }
    }

    private val seenNonces = HashMap<String, Long>()

    /** Seal an ingest packet into an ictrl-v1 envelope; null if sealing fails. */
    private fun seal(plain: ByteArray, key: ByteArray): ByteArray? {
        return try {
            val nonce = SecureEnvelope.randomBytes(16)
            val ts = runtime.nowMs() / 1000
            val tok = SecureEnvelope.sha256(key).copyOfRange(0, 4)
            val encKey = SecureEnvelope.hmac(key, SecureEnvelope.LABEL_ENC_REQ.toByteArray(), nonce)
            val macKey = SecureEnvelope.hmac(key, SecureEnvelope.LABEL_MAC.toByteArray(), nonce)
            val ct = SecureEnvelope.keystreamXor(encKey, nonce, plain)
            val tag = SecureEnvelope.hmac(
                macKey,
                "".toByteArray(),
                tok,
                SecureEnvelope.be64(ts),
                nonce,
                ct,
            )
            buildString {
                append("").append(tok.toHex())
                append("").append(ts)
                append(",\"nonce\":\"").append(nonce.toHex())
                append("").append(Base64.getEncoder().encodeToString(ct))
                append("\",\"tag\":\"").append(tag.toHex()).append("\"}")
            }.toByteArray(Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    private fun String.enc(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    companion object {
        /** The owner gets two minutes to approve. */
        const val APPROVAL_TIMEOUT_MS = 120_000L

        private const val PAIR_INFO = "zalvevex-app-phone v1"

        /**
         * The pairing code: `SHA-256(appPub ‖ nodePub)`, first 32 bits big-endian mod 10^6.
         */
        fun pairCode(appPublic: ByteArray, nodePublic: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(appPublic + nodePublic)
            val word = ((digest[0].toLong() and 0xFF) shl 24) or
                ((digest[1].toLong() and 0xFF) shl 16) or
                ((digest[2].toLong() and 0xFF) shl 8) or
                (digest[3].toLong() and 0xFF)
            return String.format("", word % 1_000_000)
        }

        /**
         * `HMAC-SHA256(key = HMAC-SHA256(key = phoneId, data = ECDH), data = "zalvevex-app-phone v1" ‖ 0x01)`.
         */
        fun sessionKey(privateKey: ByteArray, nodePublic: ByteArray, phoneId: String): ByteArray {
            val shared = X25519.sharedSecret(privateKey, nodePublic)
            val okm = hmac(phoneId.toByteArray(Charsets.UTF_8), shared)
            return hmac(okm, PAIR_INFO.toByteArray(Charsets.UTF_8) + byteArrayOf(0x01))
        }

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
    }
}
