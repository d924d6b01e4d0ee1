package com.zalvevex.phonelink.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Base64

/**
 * JSON-RPC 2.0 over the opened v1 envelope: `{"jsonrpc","id","method","params"}` in, `result` or
 * `error` (code, message, type) out. Device actions go through [ServerHooks].
 */
class RpcDispatcher(
    private val hooks: ServerHooks,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {
    companion object {
        /** A value shaped like an Android package name (two or more dotted parts). */
        val PACKAGE_RE = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")

        private const val PARSE_ERROR = -32700
        private const val INVALID_REQUEST = -32600
        private const val METHOD_NOT_FOUND = -32601
        private const val INVALID_PARAMS = -32602
        private const val MAX_NAME_BYTES = 63
        private const val SWIPE_MS = 300L
        private const val FOCUS_WAIT_MS = 2000L
    }

    /** Handles one decrypted request and returns the JSON-RPC reply to seal; never throws. */
    fun handleBody(plaintext: String, via: String): String {
        val request = try {
            JSONObject(plaintext)
        } catch (_: JSONException) {
            return reply(null, error = RpcException(PARSE_ERROR, "Body is not JSON", "parse_error"))
        }
        val id = request.opt("id")
        val method = request.optStringOrNull("method")
            ?: return reply(id, error = RpcException(INVALID_REQUEST, "method is required", "invalid_request"))
        val params = request.optJSONObject("params") ?: JSONObject()
        log("rpc $method via $via")
        return try {
            reply(id, result = call(method, params))
        } catch (e: RpcException) {
            reply(id, error = e)
        } catch (e: Exception) {
            reply(id, error = RpcException(RpcException.SERVER_ERROR, e.message ?: e.javaClass.simpleName, "internal"))
        }
    }

    private fun call(method: String, params: JSONObject): Any = when (method) {
        "get_config" -> configJson(hooks.config())
        "set_config" -> {
            val allowRemote = params.optBoolOrNull("allow_remote")
            val port = if (params.has("port")) params.optInt("port", -1) else null
            val name = params.optStringOrNull("device_name")
            if (port != null && port !in 1024..65535) throw invalid("port must be 1024..65535")
            if (name != null && (name.isBlank() || name.toByteArray().size > MAX_NAME_BYTES)) {
                throw invalid("device_name must be 1..$MAX_NAME_BYTES bytes")
            }
            hooks.applyConfig(allowRemote, port, name)
            configJson(hooks.config())
        }
        "stop_server" -> {
            hooks.scheduleStop()
            JSONObject().put("stopping", true)
        }
        "mesh_restart" -> JSONObject().put("started", hooks.requestMeshRestart(deferred = true))
        "shell" -> {
            val command = params.optStringOrNull("command") ?: throw invalid("command is required")
            JSONObject().put("output", hooks.shell(command))
        }
        "hold_notice" -> {
            val waiting = params.optBoolOrNull("waiting") ?: throw invalid("waiting is required")
            val timeout = HoldNotice.timeoutMs(params.optStringOrNull("expires_at"), clock())
            hooks.holdNotice(
                waiting, params.optStringOrNull("effect") ?: "", params.optStringOrNull("app") ?: "", timeout,
            )
            JSONObject().put("shown", waiting).put("timeout_ms", timeout)
        }
        "screen_service" -> {
            val s = hooks.screenService()
            JSONObject().put("running", s.running).put("state", s.state)
                .put("last_error", s.lastError ?: JSONObject.NULL)
                .put("launch", s.launch?.let { JSONArray(it.lines) } ?: JSONObject.NULL)
                .put("projection", s.projection?.toJson() ?: JSONObject.NULL)
        }
        "ui_tree", "find_element", "tap", "type_text", "scroll", "press", "screenshot", "list_apps", "launch_app" ->
            device(method, params, hooks.device() ?: throw RpcException.typed("accessibility_off",
                "Turn on Zalvevex Phone Link in Settings › Accessibility, then try again."))
        else -> throw RpcException(METHOD_NOT_FOUND, "Unknown method $method", "unknown_method")
    }

    /** The methods that read or use the phone's screen, through the accessibility service. */
    private fun device(method: String, params: JSONObject, ops: DeviceOps): JSONObject = when (method) {
        "ui_tree" -> {
            val sel = UiTree.select(
                ops.nodes(), ops.screen(), UiTree.Filter.from(params),
                maxDepth = params.optInt("max_depth", Int.MAX_VALUE),
                visibleOnly = params.optBoolean("visible_only", false),
                maxElements = params.optInt("max_elements", 2000),
            )
            val out = JSONObject().put("truncated", sel.truncated).put("count", sel.nodes.size)
            if (params.optString("format", "text") == "json") out.put("elements", UiTree.structured(sel.nodes))
            else out.put("tree", UiTree.render(sel.nodes))
        }
        "find_element" -> {
            val screen = ops.screen()
            JSONObject().put("matches", JSONArray(find(ops, params).map {
                UiTree.nodeJson(it.node).put("how", it.how).put("visibility", UiTree.visibility(it.node, screen))
            }))
        }
        "tap" -> {
            val (x, y, node) = if (params.has("element_id")) {
                val n = find(ops, params).firstOrNull()?.node ?: throw notFound(params)
                Triple(n.bounds.left + n.bounds.width / 2f, n.bounds.top + n.bounds.height / 2f, n)
            } else {
                if (!params.has("x") || !params.has("y")) throw invalid("element_id, or x and y, is required")
                Triple(params.getDouble("x").toFloat(), params.getDouble("y").toFloat(), null)
            }
            JSONObject().put("tapped", ops.tap(x, y)).put("x", x.toInt()).put("y", y.toInt())
                .put("element", node?.let { UiTree.nodeJson(it) } ?: JSONObject.NULL)
        }
        "type_text" -> {
            val text = params.optStringOrNull("text") ?: throw invalid("text is required")
            // A named field is focused by a tap first; otherwise the focused field takes the text.
            if (params.has("element_id")) {
                val n = find(ops, params).firstOrNull { it.node.editable }?.node ?: throw notFound(params)
                ops.tap(n.bounds.left + n.bounds.width / 2f, n.bounds.top + n.bounds.height / 2f)
                // The tap is a gesture the phone plays after it is sent: the field takes focus a moment later.
                val until = System.currentTimeMillis() + FOCUS_WAIT_MS
                while (find(ops, params).none { it.node.editable && it.node.focused } && System.currentTimeMillis() < until) Thread.sleep(50)
            }
            if (!ops.typeText(text)) throw RpcException.typed("no_focused_field", "No text field has focus.")
            JSONObject().put("typed", true)
        }
        "scroll" -> {
            val screen = ops.screen()
            val b = UiTree.mainScrollable(ops.nodes(), screen)?.bounds ?: screen
            val (cx, cy) = b.left + b.width / 2f to b.top + b.height / 2f
            val (dx, dy) = b.width / 3f to b.height / 3f
            // Content moves with the finger, so scrolling down swipes up.
            val ok = when (val dir = params.optString("direction", "down")) {
                "down" -> ops.swipe(cx, cy + dy, cx, cy - dy, SWIPE_MS)
                "up" -> ops.swipe(cx, cy - dy, cx, cy + dy, SWIPE_MS)
                "right" -> ops.swipe(cx + dx, cy, cx - dx, cy, SWIPE_MS)
                "left" -> ops.swipe(cx - dx, cy, cx + dx, cy, SWIPE_MS)
                else -> throw invalid("direction must be up, down, left or right, not $dir")
            }
            JSONObject().put("scrolled", ok)
        }
        "press" -> {
            val key = params.optString("key")
            if (key !in setOf("back", "home", "recents")) throw invalid("key must be back, home or recents")
            JSONObject().put("pressed", ops.press(key))
        }
        "screenshot" -> {
            val shot = ops.screenshot()
            JSONObject().put("format", shot.format).put("width", shot.pixelWidth).put("height", shot.pixelHeight)
                .put("data", Base64.getEncoder().encodeToString(shot.bytes))
        }
        "list_apps" -> JSONObject().put("apps", JSONArray(ops.apps().map {
            JSONObject().put("package", it.packageName).put("label", it.label).put("system", it.system)
        }))
        else -> {
            val pkg = params.optStringOrNull("package") ?: throw invalid("package is required")
            if (!PACKAGE_RE.matches(pkg)) throw invalid("$pkg is not a package name")
            if (!ops.launch(pkg)) throw RpcException.typed("app_not_found", "No app $pkg with a launcher entry.")
            JSONObject().put("launched", pkg)
        }
    }

    private fun find(ops: DeviceOps, params: JSONObject): List<UiTree.Match> {
        val id = params.optStringOrNull("element_id") ?: throw invalid("element_id is required")
        return UiTree.find(ops.nodes(), id, params.optBoolean("contains", false), params.optStringOrNull("type"), ops.screen())
    }

    private fun notFound(params: JSONObject) =
        RpcException.typed("element_not_found", "No element \"${params.optString("element_id")}\" on screen.")

    private fun invalid(message: String) = RpcException(INVALID_PARAMS, message, "invalid_params")

    private fun configJson(c: ServerConfig) = JSONObject()
        .put("device_id", c.deviceId).put("device_name", c.deviceName)
        .put("allow_remote", c.allowRemote).put("port", c.port)
        .put("mesh_state", c.meshState).put("mesh_host", c.meshHost ?: JSONObject.NULL)
        .put("screen_state", c.screenState)

    private fun reply(id: Any?, result: Any? = null, error: RpcException? = null): String {
        val out = JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL)
        if (error != null) {
            out.put("error", JSONObject().put("code", error.code).put("message", error.message ?: "")
                .put("type", error.type ?: JSONObject.NULL))
        } else {
            out.put("result", result ?: JSONObject.NULL)
        }
        return out.toString()
    }
}
