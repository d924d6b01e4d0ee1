/*
 * Accepts TCP connections, parses one HTTP request per connection into an HttpRequest, runs the
 * supplied handler on it and writes back the HttpResponse it returns. start() builds the listening
 * socket, a bounded worker pool and a daemon accept thread. The accept thread submits serve() for
 * each client, and serve() calls readRequest, then write, then hands the socket to the response's
 * upgrade block if there is one. server and pool are the shared state. Both are set under the
 * instance lock by start and cleared by stop, which start calls first, so a second start replaces
 * the previous listener.
 */
package com.zalvevex.phonelink.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Minimal synchronous HTTP/1.1 server. One accept thread hands each
 * connection to a small worker pool; a connection carries exactly one request
 * (responses use `Connection: close`) unless the handler returns an
 * [HttpResponse] with an `upgrade` block, in which case the socket is taken
 * over by that block.
 *
 * Deliberate deviations from a "spec-complete" server:
 *  - `Transfer-Encoding: chunked` request bodies are **refused** (411).
 *  - Request bodies over [MAX_BODY_BYTES] get 413 before we read a byte.
 *  - Headers are decoded as UTF-8; the body stays raw.
 */
class HttpServer(
    private val handler: (HttpRequest) -> HttpResponse,
    private val maxThreads: Int = 8,
    private val log: (String) -> Unit = {},
    /** Requests from this server are marked as arriving via the mesh. */
    private val viaMesh: Boolean = false,
) {
    companion object {
        /**
         * Counts every header byte including the final CRLFCRLF; the check runs after each byte is
         * stored, so exactly 32768 bytes pass and 32769 get 431.
         */
        const val MAX_HEADER_BYTES = 32 * 1024
        /**
         * Inclusive upper bound: a Content-Length of 4194304 is accepted and one more is refused.
         */
        const val MAX_BODY_BYTES = 4 * 1024 * 1024
        /**
         * Applies to each blocking read, so a stalled client frees its worker after 30 s with an
         * IOException.
         */
        const val READ_TIMEOUT_MS = 30_000
    }

    // Volatile so isRunning and localPort, read from other threads, see what start and stop last
    // wrote.
    @Volatile private var server: ServerSocket? = null
    @Volatile private var pool: ExecutorService? = null
    private var acceptThread: Thread? = null

    // False both before the first start and after stop, because a null server yields null, which
    // is not equal to false.
    val isRunning: Boolean get() = server?.isClosed == false
    val localPort: Int get() = server?.localPort ?: -1

    /**
     * Start listening. Pass a bind address to restrict exposure, or null to
     * bind all interfaces.
     */
    @Synchronized
    fun start(bind: InetAddress?, port: Int) {
        stop()
        val socket = ServerSocket()
        // Set before bind so a restart can rebind a port still held in TIME_WAIT.
        socket.reuseAddress = true
        try {
            socket.bind(
                if (bind != null) InetSocketAddress(bind, port) else InetSocketAddress(port),
                64,
            )
        } catch (e: IOException) {
            // Closing here keeps a failed bind from leaking the socket; server is still null, so
            // the object stays stopped.
            socket.close()
            throw e
        }
        // Fixed at maxThreads threads with up to 256 queued connections; once the queue is full,
        // execute throws and the client is closed below.
        val workers = ThreadPoolExecutor(
            maxThreads, maxThreads, 30L, TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(256),
            ThreadFactory { r -> Thread(r, "phonelink-http").apply { isDaemon = true } },
        )
        // Lets idle workers exit after 30 s, so an unused server holds no threads.
        workers.allowCoreThreadTimeOut(true)
        server = socket
        pool = workers
        val t = Thread({
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (_: IOException) {
                    // accept fails once stop closes the socket, which ends this thread.
                    return@Thread
                }
                try {
                    workers.execute { serve(client) }
                } catch (_: Exception) {
                    runCatching { client.close() }
                }
            }
        }, "phonelink-accept")
        t.isDaemon = true
        t.start()
        acceptThread = t
        log("listening on ${bind?.hostAddress ?: "*"}:${socket.localPort}")
    }

    @Synchronized
    fun stop() {
        try { server?.close() } catch (_: IOException) {}
        server = null
        // Interrupts running workers and drops queued connections without serving them.
        pool?.shutdownNow()
        pool = null
        acceptThread = null
    }

    private fun serve(socket: Socket) {
        socket.use { s ->
            try {
                s.soTimeout = READ_TIMEOUT_MS
                val input = s.getInputStream()
                val parsed = readRequest(input, s.inetAddress)
                val response = when (parsed) {
                    is ReadResult.Error -> HttpResponse.text(parsed.status, parsed.message)
                    is ReadResult.Ok -> try {
                        val req = if (viaMesh) parsed.request.markViaMesh() else parsed.request
                        handler(req)
                    } catch (e: Exception) {
                        log("handler error: ${e.javaClass.simpleName}: ${e.message}")
                        HttpResponse.text(500, "Internal Server Error")
                    }
                }
                write(s, response)
                response.upgrade?.let { takeOver ->
                    s.soTimeout = 0
                    takeOver(s)
                }
            } catch (_: SocketException) {
                // peer reset / server stopping
            } catch (_: IOException) {
                // read timeout or malformed stream
            }
        }
    }

    sealed class ReadResult {
        class Ok(val request: HttpRequest) : ReadResult()
        class Error(val status: Int, val message: String) : ReadResult()
    }

    fun readRequest(input: InputStream, remote: InetAddress?): ReadResult {
        // Accumulate until CRLFCRLF, bounded.
        val head = ByteArrayOutputStream()
        val terminator = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
        var matched = 0
        while (true) {
            val b = input.read()
            if (b < 0) return ReadResult.Error(400, "Bad Request")
            head.write(b)
            // A mismatched byte restarts the match at 1 if it is a CR. For example, CR LF CR CR LF
            // CR LF reaches 3, falls to 1 on the fourth byte, then climbs to 4.
            if (b.toByte() == terminator[matched]) matched++ else matched = if (b.toByte() == terminator[0]) 1 else 0
            if (head.size() > MAX_HEADER_BYTES) return ReadResult.Error(431, "Request Header Fields Too Large")
            if (matched == 4) break
        }
        // The terminator leaves trailing empty strings, and the header loop stops at the first
        // empty line.
        val lines = head.toString("UTF-8").split("\r\n")
        // Split on single spaces; only method and target are used, and the protocol version is
        // ignored.
        val requestLine = lines.first().split(" ")
        if (requestLine.size < 2) return ReadResult.Error(400, "Bad Request")
        val headers = HashMap<String, String>()
        for (line in lines.drop(1)) {
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) {
                // Names are lowercased and trimmed, a repeated header keeps its last value, and
                // lines with no colon or a leading colon are skipped.
                headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
            }
        }
        if (headers["transfer-encoding"]?.lowercase()?.contains("chunked") == true) {
            return ReadResult.Error(411, "Length Required")
        }
        // A missing or non-numeric length counts as 0, giving a null body; a negative one gets
        // 413.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        if (contentLength !in 0..MAX_BODY_BYTES) return ReadResult.Error(413, "Payload Too Large")
        val body = if (contentLength > 0) {
            val buf = ByteArray(contentLength)
            var read = 0
            // read may return fewer bytes than requested, so this loops until the declared length
            // has been filled.
            while (read < contentLength) {
                val n = input.read(buf, read, contentLength - read)
                if (n < 0) return ReadResult.Error(400, "Bad Request")
                read += n
            }
            buf
        } else null
        // Splits at the first '?' only, e.g. "/a?b=1?c" gives path "/a" and query "b=1?c"; neither
        // part is decoded.
        val target = requestLine[1]
        val q = target.indexOf('?')
        val path = if (q >= 0) target.substring(0, q) else target
        val query = if (q >= 0) target.substring(q + 1) else ""
        return ReadResult.Ok(
            HttpRequest(
                method = requestLine[0].uppercase(),
                path = path,
                query = query,
                headers = headers,
                body = body,
                remote = remote,
            )
        )
    }

    private fun write(s: Socket, resp: HttpResponse) {
        val out = StringBuilder()
            .append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n")
        // Defaults come first, and handler headers replace them only on an exact, case-sensitive
        // key match; "content-type" would add a second line.
        val heads = LinkedHashMap<String, String>()
        heads["Content-Type"] = resp.contentType
        heads["Content-Length"] = resp.body.size.toString()
        heads["Connection"] = "close"
        heads.putAll(resp.headers)
        for ((k, v) in heads) out.append(k).append(": ").append(v).append("\r\n")
        out.append("\r\n")
        val stream = s.getOutputStream()
        stream.write(out.toString().toByteArray(Charsets.UTF_8))
        stream.write(resp.body)
        stream.flush()
    }

    // Codes not listed get the reason phrase "Unknown" while keeping their numeric status.
    private fun reason(status: Int): String = when (status) {
        101 -> "Switching Protocols"
        200 -> "OK"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        411 -> "Length Required"
        413 -> "Payload Too Large"
        429 -> "Too Many Requests"
        431 -> "Request Header Fields Too Large"
        500 -> "Internal Server Error"
        503 -> "Service Unavailable"
        else -> "Unknown"
    }
}
