package com.zalvevex.phonelink.core

import java.net.InetAddress
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * The request router.
 *
 * Endpoints:
 *
 *  * `GET  /`                  agent onboarding (skill markdown), or the schema for `Accept: application/json`
 *  * `GET  /schema`            protocol schema document
 *  * `GET  /skill(.md)`        same onboarding document, explicit path
 *  * `GET  /whoami`            unauthenticated identity + mesh/screen state
 *  * `POST /pair`              pairing → session token
 *  * `POST /rpc`               authenticated JSON-RPC
 *  * `POST /stream`            live screen stream upgrade
 *
 * `/pair`: callers supply an X25519 raw public key (`pub`, base64). The
 * response carries `pub` + `token_ct` (hex XOR pad), so the transport never
 * carries the credential in the clear. `plain:true` is honoured **only** for
 * loopback callers that did not arrive over the mesh.
 *
 * Auth and dispatch go through [AuthManager] / [RpcDispatcher]; this class is
 * the thin HTTP shell.
 */
class PhoneServer(
    private val auth: AuthManager,
    private val dispatcher: RpcDispatcher,
    private val config: () -> ServerConfig,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
    /** Opens backend streams. Null → `/stream` reports the service as unavailable. */
    private val streams: StreamOpener? = null,
) {

    companion object {
        /** Header stamping every response with the served device id. */
        const val DEVICE_HEADER = "X-ICTRL-Device"
    }

    /** Route a request and decorate every response. */
    fun handle(req: HttpRequest): HttpResponse {
        // Routing runs first and decoration second, so every outcome, including 404s and error
        // envelopes, carries the device header.
        val res = route(req)
        // CORS headers go on every response unless the route opted out.
        // X-No-CORS is a private internal opt-out and is never sent on the wire.
        val cors = res.headers["X-No-CORS"] == null
        // On a duplicate key the right-hand map wins, so base headers override any device or CORS
        // header a route set itself.
        val withBase = res.headers + baseHeaders(cors)
        return HttpResponse(
            status = res.status, contentType = res.contentType, body = res.body,
            headers = withBase - "X-No-CORS", upgrade = res.upgrade,
        )
    }

    private fun baseHeaders(cors: Boolean): Map<String, String> {
        // config() is read on every response, so the device id always reflects the current config.
        val h = mutableMapOf(DEVICE_HEADER to config().deviceId)
        if (cors) {
            h["Access-Control-Allow-Origin"] = "*"
            h["Access-Control-Allow-Methods"] = "GET, POST, OPTIONS"
            h["Access-Control-Allow-Headers"] = "Content-Type, Authorization"
        }
        return h
    }

    // ---- routing ----

    private fun route(req: HttpRequest): HttpResponse {
        if (req.method == "GET" && req.path == "/") {
            // A missing Accept header counts as empty, which falls through to the markdown branch.
            val accept = req.headers["accept"] ?: ""
            // A developer asking for the JSON document gets the schema;
            // everyone else (and any agent) gets the onboarding skill.
            return if ("application/json" in accept) {
                HttpResponse.json(200, Schema.document().toString(2))
            } else {
                HttpResponse.text(200, Schema.SKILL_MD, "text/markdown; charset=utf-8")
            }
        }
        if (req.method == "GET" && req.path == "/schema") {
            return HttpResponse.json(200, Schema.document().toString(2))
        }
        if (req.method == "GET" && req.path == "/whoami") {
            val cfg = config()
            val body = JSONObject()
                .put("device_id", cfg.deviceId)
                .put("name", cfg.deviceName)
                .put("platform", "android")
                .put("protocol_version", 1)
                .put("server_version", "0.3.4-android")
                .put("mesh_state", cfg.meshState)
                // Mesh host so an agent can dial the phone directly.
                .put("mesh_host", cfg.meshHost ?: JSONObject.NULL)
                .put("screen_state", cfg.screenState)
            // Identity is served without CORS headers.
            return HttpResponse.json(200, body.toString(), mapOf("X-No-CORS" to "1"))
        }
        // These are exact, case-sensitive matches; only these three spellings are served.
        if (req.method == "GET" &&
            (req.path == "/skill" || req.path == "/skill.md" || req.path == "/SKILL.md")
        ) {
            return HttpResponse.text(200, Schema.SKILL_MD, "text/markdown; charset=utf-8")
        }
        if (req.method == "POST" && req.path == "/pair") return handlePair(req)
        if (req.method == "POST" && req.path == "/rpc") return handleRpc(req)
        if (req.method == "POST" && req.path == "/stream") return handleStream(req)
        // OPTIONS on any path answers 200 with an empty body, and handle() adds the CORS headers,
        // so preflight succeeds for every route.
        if (req.method == "OPTIONS") return HttpResponse.text(200, "")
        // A known path with the wrong method also lands here, so GET /pair is a 404.
        return HttpResponse.text(404, "Not Found")
    }

    /**
     * Build the structured `error` object: `code`/`message`/`server_ts`
     * always; [retryAfter] only when non-null. `server_ts` is unix seconds.
     */
    private fun errorBody(code: String, message: String, retryAfter: Int? = null): String {
        val err = JSONObject()
            .put("code", code)
            .put("message", message)
            .put("server_ts", clock() / 1000)
        if (retryAfter != null) err.put("retry_after", retryAfter)
        return JSONObject().put("error", err).toString()
    }

    private fun pairError(
        status: Int,
        code: String,
        message: String,
        retryAfter: Int? = null,
    ): HttpResponse {
        // The Retry-After header carries the same value as the body's retry_after, so both always
        // agree.
        val headers = if (retryAfter != null) mapOf("Retry-After" to retryAfter.toString()) else emptyMap()
        return HttpResponse.json(status, errorBody(code, message, retryAfter), headers)
    }

    private fun peerOf(req: HttpRequest): Peer? {
        val addr: InetAddress = req.remote ?: return null
        return Peer(address = addr.hostAddress ?: "?", via = if (req.isLoopback && !req.viaMesh) "local" else "lan")
    }

    /**
     * Plaintext / X25519 pairing. Unauthenticated.
     *
     * Key agreement is the default: callers supply an ephemeral X25519 public
     * key (`pub`, base64 raw 32-byte); the response carries the token
     * XOR-padded under the agreed secret, so it never crosses the transport in
     * the clear. `plain:true` is honoured only for loopback callers that did
     * not arrive over the mesh.
     */
    private fun handlePair(req: HttpRequest): HttpResponse {
        // A missing body and malformed JSON both become null and get the same 400 as a missing
        // client_name.
        val body: JSONObject? = try {
            req.body?.let { JSONObject(String(it, Charsets.UTF_8)) }
        } catch (e: JSONException) {
            null
        }
        // A non-string client_name, such as a number, is treated as absent.
        val clientName = body?.opt("client_name") as? String
        if (body == null || clientName.isNullOrEmpty()) {
            return pairError(400, "bad_request", "client_name is required")
        }
        val wantsPlain = body.optBoolOrNull("plain") ?: false

        var pub: ByteArray? = null
        // In plain mode pub is never read and stays null, which later selects the plain response
        // branch.
        if (!wantsPlain) {
            val pubB64 = body.opt("pub") as? String
            pub = try {
                // Invalid base64 throws IllegalArgumentException and is folded into the same 400
                // as an absent pub.
                pubB64?.let { Base64.getDecoder().decode(it) }
            } catch (e: IllegalArgumentException) {
                null
            }
            // A raw X25519 public key is exactly 32 bytes; any other length is rejected before
            // auth is asked.
            if (pub == null || pub.size != 32) {
                return pairError(
                    400,
                    "bad_request",
                    "Provide plain:true (loopback only) or pub (base64 raw 32B X25519)",
                )
            }
        }

        // A loopback connection that arrived over the mesh counts as remote here, so plain is
        // refused for it.
        if (wantsPlain && (!req.isLoopback || req.viaMesh)) {
            return pairError(
                403,
                "plain_forbidden",
                "Plain grant is localhost/USB only; use X25519 mode",
            )
        }

        // Fingerprint the agreement key in the log (null in plain mode).
        val agFp = pub?.let { SecureEnvelope.sha256(it).copyOfRange(0, 4).toHex() }
        log("pair request from ${req.remote?.hostAddress} name=$clientName fp=$agFp")

        // This uses the same mesh-excluding loopback rule as the plain gate above.
        val outcome = auth.requestAuth(
            clientName = clientName,
            local = req.isLoopback && !req.viaMesh,
            fingerprint = agFp,
        )

        return when (outcome) {
            PairOutcome.Denied -> pairError(
                403,
                "pair_denied",
                "User rejected or approval timed out",
            )
            is PairOutcome.Busy -> pairError(
                429,
                "pair_busy",
                "Another pairing request is waiting for approval on the device",
                outcome.retryAfter,
            )
            is PairOutcome.CoolingDown -> pairError(
                429,
                "pair_cooldown",
                "A pairing request was just refused; try again in ${outcome.retryAfter}s",
                outcome.retryAfter,
            )
            is PairOutcome.Approved -> {
                val s = outcome.session
                // Bind the peer address to the new session.
                auth.recordPeer(s.id, peerOf(req))
                // This check runs after recordPeer, so the peer is already bound when a keyless
                // session returns 500.
                val key = s.key ?: return pairError(500, "internal", "Session has no key")
                val resp = JSONObject()
                    .put("tok", s.id)
                    .put("client_name", s.clientName)
                    .put("expires", (s.lastActiveAtMs + AuthManager.INACTIVITY_MS) / 1000)

                if (pub != null) {
                    // X25519 mode: derive the pairing pad and XOR the token into
                    // it directly — the credential never rides as a plain field
                    // (`pad` is never serialized).
                    try {
                        // A fresh server key pair is made for each pairing, so the pad differs
                        // even when a client reuses its pub.
                        val kPriv = X25519.generatePrivateKey()
                        val kPub = X25519.publicKey(kPriv)
                        val shared = X25519.sharedSecret(kPriv, pub)
                        // The pad depends on both public keys as well as the shared secret.
                        val pad = SecureEnvelope.pairingPad(shared, pub, kPub)
                        resp.put("pub", Base64.getEncoder().encodeToString(kPub))
                        // The client rebuilds the same pad from its private key and our pub, then
                        // XORs token_ct to recover the key.
                        resp.put("token_ct", SecureEnvelope.xor(key, pad).toHex())
                    } catch (e: IllegalArgumentException) {
                        // The session was already approved, so it is revoked here to keep a
                        // session alive only when its token was sent.
                        auth.revokeSession(s.id)
                        return pairError(400, "bad_request", "X25519 key agreement failed")
                    }
                } else {
                    // plain mode (localhost only).
                    resp.put("token", key.toHex())
                }
                HttpResponse.json(200, resp.toString(2))
            }
        }
    }

    /** Small error envelope shared by the authenticated routes. */
    private fun authError(status: Int, code: String, message: String): HttpResponse =
        HttpResponse.json(status, errorBody(code, message))

    /**
     * `POST /stream` — live scrcpy byte stream.
     *
     * Available over the mesh or to loopback callers only.
     *
     * The body is an ordinary encrypted v1 request envelope whose JSON names the
     * stream (`{"scid","kind","args"}`). After validation the connection is
     * upgraded (`101`) and [Pipe] splices it to the backend; a failed spawn
     * becomes a 503 with the backend's reason instead of a hung socket.
     */
    private fun handleStream(req: HttpRequest): HttpResponse {
        // Loopback callers pass this check even when they also arrived over the mesh.
        if (!req.viaMesh && !req.isLoopback) {
            return authError(403, "stream_forbidden", "Live screen streams are available over the Zalvevex mesh only")
        }
        // Availability is checked before the body is parsed or any auth work is done.
        val opener = streams
            ?: return authError(404, "stream_unavailable", "This phone has no screen service")
        val body: JSONObject? = try {
            req.body?.let { JSONObject(String(it, Charsets.UTF_8)) }
        } catch (e: JSONException) {
            null
        }
        // Unlike /rpc, an unparsable body here gets 401 auth_required rather than 400
        // bad_envelope.
        val envelope = if (body != null && SecureEnvelope.looksLikeEnvelope(body)) body else
            return authError(401, "auth_required", "Encrypted envelope required")

        val opened = try {
            auth.openEnvelope(envelope, peerOf(req))
        } catch (f: SecureEnvelope.Failure) {
            // Only the bad_envelope code maps to 400; every other Failure code returns 401 under
            // its own code.
            val status = if (f.code == "bad_envelope") 400 else 401
            return authError(status, f.code, f.message ?: "")
        } catch (_: Exception) {
            // One undifferentiated 401, like /rpc: a response can't say
            // which check failed without naming one (expired vs
            // server-restarted vs unknown key are indistinguishable here).
            return authError(401, "auth_failed", AuthManager.AUTH_FAILED_MESSAGE)
        }

        val request = (
            try {
                JSONObject(opened.plaintext)
            } catch (e: JSONException) {
                null
            }
            ) ?: return authError(400, "bad_request", "Stream request must be JSON")
        // optString yields an empty string when scid is missing; parseCommand below decides
        // whether that command is acceptable.
        val scid = request.optString("scid")
        val command = when (request.optString("kind")) {
            "video" -> {
                val args = request.optJSONArray("args")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }
                } ?: emptyList()
                "SCRCPY $scid ${args.joinToString(" ")}".trimEnd()
            }
            "control" -> "ATTACH $scid"
            else -> return authError(400, "bad_request", "kind must be video or control")
        }
        // The command is validated before the opener runs, so a rejected request never reaches the
        // backend.
        ShellServerProtocol.parseCommand(command).exceptionOrNull()?.let {
            return authError(400, "bad_request", it.message ?: "bad stream request")
        }

        val backend = try {
            // Any exception from open() becomes a 503 that carries the backend's message.
            opener.open(command)
        } catch (e: Exception) {
            log("stream ${request.optString("kind")} refused: ${e.message}")
            return authError(503, "stream_unavailable", e.message ?: "The screen service isn't running")
        }
        log(
            "stream ${request.optString("kind")} scid=$scid opened " +
                "(${if (req.viaMesh) "mesh" else "local"})",
        )

        // The splice runs in the upgrade callback, after the 101 head is on the
        // wire, so raw backend bytes never bleed into the head.
        return HttpResponse(
            status = 101,
            contentType = "application/octet-stream",
            body = ByteArray(0),
            headers = mapOf(
                "Upgrade" to "zalvevex-stream",
                "Connection" to "Upgrade",
                "X-No-CORS" to "1",
            ),
            upgrade = { client ->
                Pipe.join(
                    client.getInputStream(), client.getOutputStream(),
                    backend.getInputStream(), backend.getOutputStream(),
                    close = { try { backend.close() } catch (_: Exception) {}; try { client.close() } catch (_: Exception) {} },
                )
            },
        )
    }

    /** Authenticated JSON-RPC. */
    private fun handleRpc(req: HttpRequest): HttpResponse {
        val body: JSONObject? = try {
            req.body?.let { JSONObject(String(it, Charsets.UTF_8)) }
        } catch (e: JSONException) {
            null
        }
        // Here an unparsable or missing body is a 400 bad_envelope, not a 401.
        val envelope: JSONObject = body
            ?: return authError(400, "bad_envelope", "Body must be a v1 encrypted envelope")

        if (!SecureEnvelope.looksLikeEnvelope(envelope)) {
            return authError(
                401,
                "auth_required",
                "Encrypted envelope required. POST /pair to obtain a key, then " +
                    "wrap each JSON-RPC body per the v1 protocol (see /skill).",
            )
        }

        val opened = try {
            auth.openEnvelope(envelope, peerOf(req))
        } catch (f: SecureEnvelope.Failure) {
            val status = if (f.code == "bad_envelope") 400 else 401
            return authError(status, f.code, f.message ?: "")
        } catch (_: Exception) {
            // One undifferentiated 401, like /stream: a response can't say
            // which check failed without naming one (expired vs
            // server-restarted vs unknown key are indistinguishable here).
            return authError(401, "auth_failed", AuthManager.AUTH_FAILED_MESSAGE)
        }

        // A loopback connection over the mesh is labelled "lan", the same as in the pairing
        // checks.
        val innerResp = dispatcher.handleBody(
            opened.plaintext,
            if (req.isLoopback && !req.viaMesh) "local" else "lan",
        )
        // Seal the JSON-RPC reply for the return trip.
        return HttpResponse.json(200, opened.seal(innerResp))
    }
}
