package com.zalvevex.app.files

import com.zalvevex.files.contract.EndpointsResponse
import com.zalvevex.files.contract.ErrorBody
import com.zalvevex.files.contract.ErrorCode
import com.zalvevex.files.contract.UnlockRequest
import com.zalvevex.files.contract.UnlockResponse
import com.zalvevex.files.contract.UpdateWakeSettingsRequest
import com.zalvevex.files.contract.WakeConsentRequest
import com.zalvevex.files.contract.WakeConsentResponse
import com.zalvevex.files.contract.WakeSetting
import com.zalvevex.files.contract.WakeSettings
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The signed-in control plane at [base] ([FilesConfig.CLOUD_API] or its setting) and the relay
 * calls to a computer. Every call carries the account token as a bearer.
 */
class CloudApi(private val token: String, private val base: String) {

    /** A relay request body: JSON text, or a slice of a file streamed as it is. */
    sealed class RelayBody {
        class Text(val text: String) : RelayBody()
        class FileRange(val file: File, val offset: Long, val length: Long) : RelayBody()
    }

    /** The account's computers. */
    fun computers(): List<Computer> {
        val arr = JSONObject(call("GET", "/api/v1/computers", null)).getJSONArray("computers")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Computer(o.getString("id"), o.getString("name"), o.optString("runtime_type"),
                o.optString("status"), o.optBoolean("wakeable"))
        }
    }

    /** How this computer can be reached now, with its state and wake setting. */
    fun endpoints(cid: String): EndpointsResponse =
        call("GET", computerPath(cid, "endpoints"), null).wire()

    /** A short grant that opens the computer's protected folders to this device. */
    fun unlock(cid: String, deviceId: String): UnlockResponse =
        call("POST", computerPath(cid, "unlock"), WireJson.encode(UnlockRequest(deviceId)).toString()).wire()

    /** Consent to wake the computer; the ticket it returns rides on relay calls. */
    fun wakeConsent(cid: String, req: WakeConsentRequest): WakeConsentResponse =
        call("POST", computerPath(cid, "wake-consent"), WireJson.encode(req).toString()).wire()

    fun setWake(cid: String, setting: WakeSetting): WakeSettings =
        call("PUT", computerPath(cid, "wake"), WireJson.encode(UpdateWakeSettingsRequest(setting)).toString()).wire()

    /** A Files-key call: [path] starts with /api/v1 and may carry a query; returns the body text. */
    fun filesKeys(method: String, path: String, body: String?): String = call(method, path, body)

    /**
     * Opens [path] on the relay at [baseUrl] and returns the answered connection, unread and not
     * thrown on an error status: the caller reads the code.
     */
    fun relay(
        baseUrl: String,
        method: String,
        path: String,
        headers: Map<String, String>,
        body: RelayBody?,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        val c = open(baseUrl + path, method, readTimeoutMs)
        for ((k, v) in headers) c.setRequestProperty(k, v)
        when (body) {
            is RelayBody.Text -> write(c, body.text.toByteArray(Charsets.UTF_8))
            is RelayBody.FileRange -> {
                c.doOutput = true
                c.setFixedLengthStreamingMode(body.length)
                RandomAccessFile(body.file, "r").use { f ->
                    f.seek(body.offset)
                    c.outputStream.use { out ->
                        val buf = ByteArray(64 * 1024)
                        var left = body.length
                        while (left > 0) {
                            val n = f.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                            if (n < 0) throw IOException("${body.file.name} ended early")
                            out.write(buf, 0, n)
                            left -= n
                        }
                    }
                }
            }
            null -> {}
        }
        c.responseCode
        return c
    }

    private fun computerPath(cid: String, what: String) = "/api/v1/computer-files/${seg(cid)}/$what"

    private fun open(url: String, method: String, readTimeoutMs: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = readTimeoutMs
            setRequestProperty("authorization", "Bearer $token")
        }

    private fun write(c: HttpURLConnection, bytes: ByteArray) {
        c.doOutput = true
        c.setRequestProperty("content-type", "application/json")
        c.setFixedLengthStreamingMode(bytes.size)
        c.outputStream.use { it.write(bytes) }
    }

    /** A control-plane call; a non-2xx answer throws its [FilesException]. */
    private fun call(method: String, path: String, body: String?): String {
        val c = open(base + path, method, 35_000)
        try {
            body?.let { write(c, it.toByteArray(Charsets.UTF_8)) }
            val status = c.responseCode
            if (status !in 200..299) throw errorFrom(c, status)
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    companion object {
        /** Percent-encodes one path segment or query value ("/" included, space as %20). */
        fun seg(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** The error an answered call carries: its ErrorBody, or what the status and text tell. */
        fun errorFrom(conn: HttpURLConnection, status: Int): FilesException {
            val text = try {
                conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (_: IOException) {
                null
            }.orEmpty()
            try {
                val body = WireJson.decode(text, ErrorBody::class.java)
                return FilesException(status, body.code, body, body.message)
            } catch (_: Exception) {
                // Not an ErrorBody (empty, not JSON, or a code this app doesn't know).
            }
            val obj = try { JSONObject(text) } catch (_: Exception) { null }
            val code = obj?.optString("code")?.let { ErrorCode.fromWire(it) }
                ?: if (status == 401) ErrorCode.UNAUTHORIZED else null
            val message = obj?.optString("message")?.takeIf { it.isNotEmpty() }
                ?: "The server answered $status."
            return FilesException(status, code, null, message)
        }
    }
}
