package com.zalvevex.phonelink.core

import java.net.Socket

/**
 * A buffered response.
 *
 * When [upgrade] is set, the server hands the socket to the lambda instead of
 * writing the body, and the lambda writes its own response.
 */
class HttpResponse(
    val status: Int,
    val contentType: String,
    val body: ByteArray,
    /** Extra headers, written verbatim. */
    val headers: Map<String, String> = emptyMap(),
    /** When non-null the connection is upgraded instead of answered in bytes. */
    val upgrade: ((Socket) -> Unit)? = null,
) {
    companion object {
        /**
         * The body is always encoded as UTF-8, even if the caller passes a contentType with a
         * different charset.
         */
        fun text(
            status: Int,
            body: String,
            contentType: String = "text/plain; charset=utf-8",
            headers: Map<String, String> = emptyMap(),
        ) = HttpResponse(status, contentType, body.toByteArray(Charsets.UTF_8), headers)

        /**
         * The content type has no charset parameter, but the body bytes are still UTF-8 from
         * text().
         */
        fun json(status: Int, body: String, headers: Map<String, String> = emptyMap()) =
            text(status, body, "application/json", headers)
    }
}
