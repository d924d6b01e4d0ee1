/*
 * Wraps the Files v2 routes behind a relay so callers get decoded responses or open connections.
 * Every request passes through raw, which rebuilds headers on each attempt, sends the request via
 * the relay under the V2 prefix and retries only WAKING errors. The text method reads the reply
 * body as UTF-8 and always disconnects, and the typed methods decode that text with WireJson into
 * contract classes. The upload methods all address one session by its id under /uploads. The only
 * state held is the constructor's values.
 */
package com.zalvevex.app.files

import com.zalvevex.files.contract.ChangesResponse
import com.zalvevex.files.contract.ChunkPutResponse
import com.zalvevex.files.contract.ChunkRef
import com.zalvevex.files.contract.DeleteRequest
import com.zalvevex.files.contract.DeleteResponse
import com.zalvevex.files.contract.ErrorCode
import com.zalvevex.files.contract.ListResponse
import com.zalvevex.files.contract.MkdirRequest
import com.zalvevex.files.contract.MoveRequest
import com.zalvevex.files.contract.MutationResponse
import com.zalvevex.files.contract.RootsResponse
import com.zalvevex.files.contract.SmallWriteQuery
import com.zalvevex.files.contract.StatResponse
import com.zalvevex.files.contract.UploadChunksAppend
import com.zalvevex.files.contract.UploadCommitResponse
import com.zalvevex.files.contract.UploadCreateRequest
import com.zalvevex.files.contract.UploadStatus
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URLEncoder

/**
 * Files v2 client. Every call goes through the cloud API relay.
 *
 * All paths are relative to /api/v1/files/v2.
 */
class FilesClient(
    private val api: CloudApi,
    val computerId: String,
    private val relayUrl: String,
    private val headers: () -> Map<String, String>,
) {
    /**
     * Builds a query string from the pairs, skipping pairs whose value is null. Spaces that
     * URLEncoder turns into "+" become "%20", while a literal "+" is already "%2B". Example: q("a"
     * to "x y", "b" to null) gives "?a=x%20y". When every value is null the result is "", so
     * callers can append it unconditionally.
     */
    private fun q(vararg pairs: Pair<String, Any?>): String {
        val parts = pairs.filter { it.second != null }.map {
            "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8").replace("+", "%20")}"
        }
        return if (parts.isEmpty()) "" else "?" + parts.joinToString("&")
    }

    private fun seg(s: String) = CloudApi.seg(s)

    /** Raw relay call; the caller disconnects the connection. Retries
     *  "waking" errors, honouring the server's retry hint (1–10 s, default
     *  3 s), until a 60 s deadline has passed. */
    fun raw(
        method: String,
        path: String,
        body: CloudApi.RelayBody? = null,
        extra: Map<String, String> = emptyMap(),
        readTimeoutMs: Int = 35_000,
    ): HttpURLConnection {
        // The deadline is fixed once, before the first attempt, and checked only before sleeping,
        // so the total time can pass 60 s by up to one sleep plus one request.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            // headers() is called again on every attempt. Extra entries then override it, and the
            // body-driven content type overrides both.
            val h = HashMap(headers())
            h.putAll(extra)
            // The body kind decides the content type.
            if (body is CloudApi.RelayBody.FileRange) h["content-type"] = "application/octet-stream"
            if (body is CloudApi.RelayBody.Text) h["content-type"] = "application/json"
            val c = api.relay(
                relayUrl, method, FilesConfig.V2 + path, h, body,
                readTimeoutMs,
            )
            // 2xx and 3xx connections go back to the caller still open.
            if (c.responseCode in 200..399) return c
            // The error is built before disconnecting, since it is read from the live connection.
            val err = CloudApi.errorFrom(c, c.responseCode)
            c.disconnect()
            // Only WAKING is retried, and only before the deadline. A retryAfterS of 0 sleeps 1 s,
            // 30 sleeps 10 s and a missing hint sleeps 3 s. All other errors are thrown at once.
            if (err.code == ErrorCode.WAKING && System.currentTimeMillis() < deadline) {
                // Clamp the retry hint so the loop never spins without a pause.
                Thread.sleep((err.body?.retryAfterS ?: 3L).coerceIn(1L, 10L) * 1000L)
                continue
            }
            throw err
        }
    }

    private fun text(
        method: String,
        path: String,
        body: CloudApi.RelayBody? = null,
        readTimeoutMs: Int = 35_000,
    ): String {
        // A failed status throws inside raw, so the finally block below only covers connections
        // that succeeded.
        val c = raw(method, path, body, readTimeoutMs = readTimeoutMs)
        return try {
            c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    /** Compact JSON body for POST endpoints. */
    private fun json(obj: Any) = CloudApi.RelayBody.Text(WireJson.encode(obj).toString())

    // — Browse ——————————————————————————————————————————————————————
    /** Text variants return the response body undecoded. */
    fun rootsText() = text("GET", "/roots")
    fun roots(): RootsResponse = WireJson.decode(rootsText(), RootsResponse::class.java)

    /**
     * A null pageToken drops page_token from the query entirely.
     */
    fun listText(
        rootId: String, parentId: String, pageToken: String?, limit: Int = 500,
    ) = text(
        "GET",
        "/roots/${seg(rootId)}/list" + q(
            "parent_id" to parentId, "page_token" to pageToken, "limit" to limit,
        ),
    )

    /**
     * Uses listText's default limit of 500.
     */
    fun list(rootId: String, parentId: String, pageToken: String?): ListResponse =
        WireJson.decode(listText(rootId, parentId, pageToken), ListResponse::class.java)

    fun stat(itemId: String): StatResponse = WireJson.decode(
        text("GET", "/items/${seg(itemId)}"),
        StatResponse::class.java,
    )

    /** Long-poll: the read timeout exceeds the server wait by 15 s. */
    fun changes(rootId: String, cursor: String, waitS: Int): ChangesResponse {
        // The page size is fixed at 500. With waitS = 25 the read timeout is 40 000 ms.
        val body = text(
            "GET",
            "/roots/${seg(rootId)}/changes" + q(
                "cursor" to cursor, "limit" to 500, "wait_s" to waitS,
            ),
            readTimeoutMs = (waitS + 15) * 1000,
        )
        return WireJson.decode(body, ChangesResponse::class.java)
    }

    // — Download ————————————————————————————————————————————————————
    /** Caller disconnects. Without [to] the range is open-ended. */
    fun content(itemId: String, from: Long? = null, to: Long? = null): HttpURLConnection {
        // No range header is sent unless from is set, and a to without a from is ignored. from =
        // 100 with to = 199 gives "bytes=100-199", and with to = null it gives "bytes=100-".
        val extra = HashMap<String, String>()
        if (from != null) extra["range"] =
            "bytes=$from-${to?.toString() ?: ""}"
        return raw("GET", "/items/${seg(itemId)}/content", extra = extra, readTimeoutMs = 60_000)
    }

    // — Small write (in place) ——————————————————————————————————————
    fun smallWrite(rootId: String, query: SmallWriteQuery, file: File): MutationResponse =
        WireJson.decode(
            text(
                "PUT",
                "/roots/${seg(rootId)}/content" + q(
                    "parent_id" to query.parentId,
                    "name" to query.name,
                    "base_rev" to query.baseRev,
                    "on_conflict" to query.onConflict?.wire,
                    "device_name" to query.deviceName,
                    "utc_offset_minutes" to query.utcOffsetMinutes,
                ),
                CloudApi.RelayBody.FileRange(file, 0, file.length()),
                readTimeoutMs = 120_000,
            ),
            MutationResponse::class.java,
        )

    // — Chunked upload ——————————————————————————————————————————————
    fun uploadCreate(req: UploadCreateRequest): UploadStatus =
        WireJson.decode(text("POST", "/uploads", json(req)), UploadStatus::class.java)

    /**
     * Registers chunk refs with the session in a JSON POST.
     */
    fun uploadAppend(sessionId: String, refs: List<ChunkRef>): UploadStatus =
        WireJson.decode(
            text("POST", "/uploads/${seg(sessionId)}/chunks", json(UploadChunksAppend(refs))),
            UploadStatus::class.java,
        )

    fun uploadStatus(sessionId: String): UploadStatus =
        WireJson.decode(text("GET", "/uploads/${seg(sessionId)}"), UploadStatus::class.java)

    /**
     * The body is the slice of file from ref.offset for ref.size bytes, and the route is keyed by
     * ref.hash. The hash is not checked here, so it must describe those same bytes.
     */
    fun putChunk(sessionId: String, ref: ChunkRef, file: File): ChunkPutResponse =
        WireJson.decode(
            text(
                "PUT",
                "/uploads/${seg(sessionId)}/chunks/${seg(ref.hash)}",
                CloudApi.RelayBody.FileRange(file, ref.offset, ref.size),
                // Chunk bodies get a longer read timeout.
                readTimeoutMs = 120_000,
            ),
            ChunkPutResponse::class.java,
        )

    /**
     * Sends no body, so raw sets no content type.
     */
    fun uploadCommit(sessionId: String): UploadCommitResponse =
        WireJson.decode(
            // Commit gets a longer read timeout.
            text("POST", "/uploads/${seg(sessionId)}/commit", readTimeoutMs = 120_000),
            UploadCommitResponse::class.java,
        )

    // — Inbox (editor drafts) ———————————————————————————————————————
    // Raw JSON (not typed).
    fun inboxTasksText(): String = text("GET", "/inbox/tasks" + q("limit" to 100))

    /**
     * The "{}" body makes raw send application/json, unlike reject below, which sends no body.
     */
    fun inboxApproveText(taskId: String): String =
        text(
            "POST",
            "/inbox/tasks/${seg(taskId)}/approve",
            CloudApi.RelayBody.Text("{}"),
        )

    fun inboxRejectText(taskId: String): String =
        text("POST", "/inbox/tasks/${seg(taskId)}/reject")

    // — Namespace ———————————————————————————————————————————————————
    fun mkdir(req: MkdirRequest): MutationResponse =
        WireJson.decode(text("POST", "/mkdir", json(req)), MutationResponse::class.java)

    fun move(req: MoveRequest): MutationResponse =
        WireJson.decode(text("POST", "/move", json(req)), MutationResponse::class.java)

    fun delete(req: DeleteRequest): DeleteResponse =
        WireJson.decode(text("POST", "/delete", json(req)), DeleteResponse::class.java)

    /**
     * copy neither flushes nor closes either stream, and the caller owns both.
     */
    companion object {
        /** Copies [input] to [out]; returns the number of bytes copied. */
        @Throws(IOException::class)
        fun copy(input: InputStream, out: OutputStream, onBytes: (Int) -> Unit = {}): Long {
            // Data is copied in 64 KiB blocks.
            val buf = ByteArray(64 * 1024)
            var n: Int
            var total = 0L
            // read returns -1 only at end of stream, and with a non-empty buffer it never returns
            // 0. So the loop stops exactly at EOF.
            while (input.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n)
                total += n
                // onBytes gets the size of each block, not a running total. For a 100 KiB stream
                // it is called with 65536 and then 36864.
                onBytes(n)
            }
            // The total counts only bytes written. An exception from read, write or onBytes leaves
            // earlier blocks already written.
            return total
        }
    }
}
