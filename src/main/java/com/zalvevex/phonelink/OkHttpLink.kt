/*
 * Supplies the link core's HTTP, WebSocket and threading interfaces on top of one OkHttp client.
 * JSON POSTs run as blocking calls that return the status code and body text. WebSockets are
 * wrapped so the core's listener sees opens, text messages and exactly one close, whether the
 * socket ends by a close handshake or by a failure. Background tasks run on a cached daemon pool
 * and ordered tasks on one thread. Delayed tasks fire on a timer thread that only hands them to
 * the background pool, and every task is wrapped so that an exception is logged instead of
 * escaping its thread.
 */
package com.zalvevex.phonelink

import android.util.Log
import com.zalvevex.phonelink.core.Cancellable
import com.zalvevex.phonelink.core.HttpReply
import com.zalvevex.phonelink.core.JsonHttp
import com.zalvevex.phonelink.core.LinkRuntime
import com.zalvevex.phonelink.core.SocketConnector
import com.zalvevex.phonelink.core.SocketLink
import com.zalvevex.phonelink.core.SocketListener
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * The real network/threading implementation of the platform-free link core's
 * seams. One OkHttp client for the whole app: every link speaks through this
 * type.
 */
object OkHttpLink {

    private const val TAG = "AppLink"

    /** Binary sends are refused while more than this is queued on a socket. */
    const val MAX_QUEUED_BYTES = 1024L * 1024

    /**
     * Built on first access; every POST and every socket below shares this one client and its
     * timeouts.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            // Keep long-lived sockets alive through NAT idle timeouts.
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    val http: JsonHttp = object : JsonHttp {
        override fun postJson(url: String, headers: Map<String, String>, body: String): HttpReply {
            // Caller headers are copied except Content-Type, matched case-insensitively, so the
            // JSON media type set on the body is never overridden.
            val req = Request.Builder()
                .url(url)
                .post(body.toRequestBody(JSON))
                .apply { headers.forEach { (k, v) -> if (!k.equals("Content-Type", true)) header(k, v) } }
                .build()
            // execute blocks the calling thread. A non-2xx status still comes back as an HttpReply
            // with its code, a missing body becomes an empty string, and use closes the response
            // even when reading the body throws.
            client.newCall(req).execute().use { resp ->
                return HttpReply(resp.code, resp.body?.string().orEmpty())
            }
        }
    }

    val sockets: SocketConnector = object : SocketConnector {
        override fun connect(url: String, listener: SocketListener): SocketLink {
            // The failure contract needs a single onClosed even when okhttp
            // skips onClosing and reports a bad connect as a bare onFailure.
            val closed = AtomicBoolean(false)
            // compareAndSet lets only the first of onClosing or onFailure reach the listener: if
            // the server closes and a failure follows, the failure finds the flag already set and
            // stays silent.
            fun reportClosedOnce() {
                if (closed.compareAndSet(false, true)) listener.onClosed()
            }
            val wsListener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen()
                override fun onMessage(webSocket: WebSocket, text: String) = listener.onText(text)
                // Answers the peer's close frame with the same code and reason, then reports
                // closed right away.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, reason)
                    reportClosedOnce()
                }
                // Handles both a failed connect and a broken open socket; the throwable and
                // response are dropped, so the core only learns that the link closed.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    reportClosedOnce()
                }
            }
            val ws = client.newWebSocket(Request.Builder().url(url).build(), wsListener)
            return object : SocketLink {
                override fun sendText(text: String) = ws.send(text)
                // The check runs before the send, so a queue at 1,000,000 bytes (under the
                // 1,048,576 limit) still accepts a 500,000-byte frame. Text sends take no such
                // check.
                override fun sendBinary(bytes: ByteArray) =
                    if (ws.queueSize() > MAX_QUEUED_BYTES) false
                    else ws.send(bytes.toByteString())
                override fun close(code: Int, reason: String) { ws.close(code, reason) }
            }
        }
    }

    /** Background work runs on daemon threads. */
    val runtime: LinkRuntime = object : LinkRuntime {
        // A cached pool starts a new thread whenever every existing thread is busy, so background
        // tasks never wait on each other.
        private val bg = Executors.newCachedThreadPool(named("applink-bg"))
        // Input commands apply in order: one thread, one queue.
        private val serialExec = Executors.newSingleThreadExecutor(named("applink-input"))
        // This thread only forwards due tasks to the background pool, so a slow task cannot hold
        // up other timers.
        private val timer = Executors.newSingleThreadScheduledExecutor(named("applink-timer"))
        override fun nowMs() = System.currentTimeMillis()
        override fun background(task: () -> Unit) { bg.execute { task.guard() } }
        override fun serial(task: () -> Unit) { serialExec.execute { task.guard() } }
        override fun schedule(delayMs: Long, task: () -> Unit): Cancellable {
            // cancel(false) never interrupts; a task already handed to the background pool still
            // runs.
            val f = timer.schedule({ background(task) }, delayMs, TimeUnit.MILLISECONDS)
            return object : Cancellable { override fun cancel() { f.cancel(false) } }
        }
        // Only Exception is caught; an Error still propagates out of the task.
        private fun (() -> Unit).guard() {
            try { this() } catch (e: Exception) {
                Log.w(TAG, "link task failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * Daemon threads do not keep the process alive, and all threads of one pool carry the same
     * name.
     */
    private fun named(name: String) = ThreadFactory { r ->
        Thread(r, name).apply { isDaemon = true }
    }
}
