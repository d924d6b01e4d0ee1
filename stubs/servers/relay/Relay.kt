// Stand-in for the account cloud and relay behind "Share screen through your account", which cannot
// be had here: claim codes, socket tickets answered with a ready ws:// URL on this machine, and the
// pair, control and ingest websockets spoken exactly as AppPhoneLink builds and reads them. Its console
// (the `relay …` host command) plays the computer on the other side.
package relay

import com.zalvevex.phonelink.core.AppPhoneLink
import com.zalvevex.phonelink.core.SecureEnvelope
import com.zalvevex.phonelink.core.X25519
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class Relay(port: Int = 0) {
    private class Phone(val id: String, val key: String, val name: String) {
        var appPub: ByteArray? = null
        var nodePriv: ByteArray? = null
        var sessionKey: ByteArray? = null
        var revoked = false
    }

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val codes = HashSet<String>()
    private val phones = LinkedHashMap<String, Phone>()
    private var pairing: Pair<Phone, WebSocket>? = null
    private var control: Pair<Phone, WebSocket>? = null
    private var ingest: WebSocket? = null
    private var nextId = 1
    /** What the relay printed, newest last (tests read it; the console prints it). */
    val log = CopyOnWriteArrayList<String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@Relay) { route(request) }
        }
        server.start(InetAddress.getLoopbackAddress(), port)
    }

    val base: String get() = "http://127.0.0.1:${server.port}"

    fun stop() {
        synchronized(this) { listOfNotNull(pairing?.second, control?.second, ingest).forEach { it.close(1001, "relay stops") } }
        try { server.shutdown() } catch (_: Exception) {}
    }

    private fun say(line: String) {
        log += line
        println("relay: $line")
    }

    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status).setHeader("content-type", "application/json").setBody(body.toString())

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath
        val body = r.body.readUtf8().ifEmpty { "{}" }
        return when {
            path == "/api/v1/app-phones/claim/redeem" -> {
                val req = JSONObject(body)
                if (!codes.remove(req.optString("code"))) return json(401, JSONObject().put("error", "invalid_code").put("message", "Unknown code"))
                val phone = Phone("PH" + hex(6), "apk_" + hex(16), req.optString("name", "phone"))
                phones[phone.id.lowercase()] = phone
                json(200, JSONObject().put("phoneId", phone.id).put("runtimeDeviceId", "rt_" + hex(4)).put("appPhoneKey", phone.key))
            }
            path.startsWith("/api/v1/app-phones/") && path.endsWith("/socket-ticket") -> {
                val phone = phones[path.removePrefix("/api/v1/app-phones/").removeSuffix("/socket-ticket")]
                if (phone == null || phone.revoked || r.getHeader("x-zalvevex-app-phone-key") != phone.key) {
                    return json(401, JSONObject().put("error", "revoked").put("message", "This phone is not paired"))
                }
                json(200, JSONObject().put("url", "ws://127.0.0.1:${server.port}" + JSONObject(body).getString("path")))
            }
            path.startsWith("/api/v1/phones/app/") -> {
                val phone = phones[r.requestUrl!!.queryParameter("phone")] ?: return json(404, JSONObject().put("error", "unknown_phone"))
                when (path.removePrefix("/api/v1/phones/app/")) {
                    "pair" -> MockResponse().withWebSocketUpgrade(PairSocket(phone))
                    "control" -> MockResponse().withWebSocketUpgrade(ControlSocket(phone))
                    "ingest" -> MockResponse().withWebSocketUpgrade(IngestSocket(phone))
                    else -> json(404, JSONObject().put("error", "not_found"))
                }
            }
            else -> json(404, JSONObject().put("error", "not_found"))
        }
    }

    /** The owner's computer answers a pairing phone; the public key goes under the key the phone reads. */
    private inner class PairSocket(val phone: Phone) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Relay) {
            val hello = JSONObject(text)
            if (hello.optString("type") != "hello") return
            val appPub = Base64.getDecoder().decode(hello.getString(""))
            val priv = X25519.generatePrivateKey()
            val nodePub = X25519.publicKey(priv)
            phone.appPub = appPub
            phone.nodePriv = priv
            pairing = phone to webSocket
            webSocket.send(JSONObject().put("type", "node").put("", Base64.getEncoder().encodeToString(nodePub)).toString())
            say("${hello.optString("name")} (${hello.optString("model")}) asks to pair; code \"${AppPhoneLink.pairCode(appPub, nodePub)}\" (relay approve | relay deny)")
        }

        // The phone closes once it has its answer (or on Cancel); the close is answered so its socket ends at
        // once, and a pairing whose socket closed is forgotten.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(code, reason).let { gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    /** A closed socket is no longer the pairing, control or ingest socket. */
    private fun gone(webSocket: WebSocket) = synchronized(this) {
        if (pairing?.second === webSocket) pairing = null
        if (control?.second === webSocket) control = null
        if (ingest === webSocket) ingest = null
    }

    private inner class ControlSocket(val phone: Phone) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@Relay) {
            control = phone to webSocket
            say("control open")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val key = phone.sessionKey ?: return
            val frame = try {
                SecureEnvelope.open(SecureEnvelope.parse(JSONObject(text)), key)
            } catch (e: Exception) {
                return say("control ← unreadable frame: ${e.message}")
            }
            say("control ← $frame")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket).also { say("control closed") }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(code, reason).let { gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket).also { say("control failed: ${t.message}") }
    }

    private inner class IngestSocket(val phone: Phone) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@Relay) {
            ingest = webSocket
            say("ingest open")
        }

        // Packets are forwarded to the viewer as they come; the viewer is not part of this project.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = say("ingest ← binary frame, ${bytes.size} bytes")
        override fun onMessage(webSocket: WebSocket, text: String) = say("ingest ← text frame, ${text.length} chars")
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(code, reason).let { gone(webSocket); say("ingest closed $code $reason") }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    private fun sealed(obj: JSONObject): Boolean {
        val (phone, socket) = control ?: return false.also { say("no control socket") }
        val key = phone.sessionKey ?: return false
        return socket.send(SecureEnvelope.sealRequest(key, obj.toString(), System.currentTimeMillis() / 1000, SecureEnvelope.randomBytes(16)).toString())
    }

    private fun call(method: String, params: JSONObject) = sealed(JSONObject().put("", nextId++).put("method", method).put("params", params))

    private fun sent(what: String, ok: Boolean) = if (ok) "$what sent" else "$what not sent"

    /**
     * `code`, `approve`, `deny`, `request` (screen_request), `tap X Y`, `text TEXT`, `key back|home|recents`,
     * `prompt`, `call METHOD [JSON]`, `resume|pause|keyframe` (ingest), `revoke`.
     */
    @Synchronized
    fun console(line: String): String {
        val w = line.trim().split(Regex("\\s+"), limit = 3)
        return when (w[0]) {
            "code" -> hex(3).uppercase().let { codes += it; "claim code $it" }
            "approve", "deny" -> {
                val (phone, socket) = pairing ?: return "nobody is pairing"
                if (w[0] == "approve") phone.sessionKey = AppPhoneLink.sessionKey(phone.nodePriv!!, phone.appPub!!, phone.id.lowercase())
                val answered = socket.send(JSONObject().put("type", if (w[0] == "approve") "approved" else "denied").toString())
                pairing = null
                if (!answered) return "${phone.name}: the pair socket closed"
                "${phone.name}: ${if (w[0] == "approve") "approved" else "denied"}"
            }
            "request" -> sent("screen_request", sealed(JSONObject().put("type", "screen_request")))
            "tap" -> sent("tap", call("input.events", JSONObject().put("events", JSONArray().put(JSONObject().put("type", "tap")
                .put("x", w[1].toDouble()).put("y", w[2].toDouble())))))
            "text" -> sent("text", call("input.events", JSONObject().put("events", JSONArray().put(JSONObject().put("type", "text")
                .put("text", line.trim().removePrefix("text").trim())))))
            "key" -> sent("key", call("input.events", JSONObject().put("events", JSONArray().put(JSONObject().put("type", "key").put("key", w[1])))))
            "prompt" -> sent("screen.prompt", call("screen.prompt", JSONObject()))
            "call" -> sent(w[1], call(w[1], JSONObject(w.getOrElse(2) { "{}" })))
            "resume", "pause", "keyframe" -> (ingest?.send(JSONObject().put("type", w[0]).toString())
                ?: false).let { if (it) "${w[0]} sent" else "no ingest socket" }
            "revoke" -> phones.values.forEach { it.revoked = true }.let { control?.second?.close(1000, "revoked"); "every phone revoked" }
            else -> "relay code | approve | deny | request | tap X Y | text TEXT | key K | prompt | call METHOD [JSON] | resume | pause | keyframe | revoke"
        }
    }
}
