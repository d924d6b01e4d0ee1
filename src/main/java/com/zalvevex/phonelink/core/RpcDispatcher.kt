package com.zalvevex.phonelink.core

import org.json.JSONException
import org.json.JSONObject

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
                .put("projection", s.projection?.toJson() ?: JSONObject.NULL)
        }
        else -> throw RpcException(METHOD_NOT_FOUND, "Unknown method $method", "unknown_method")
    }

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
