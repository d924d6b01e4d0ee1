package com.zalvevex.phonelink.core

import java.net.InetAddress

/**
 * A parsed inbound HTTP/1.1 request.
 *
 * Callers decide loopback vs the mesh from the socket's remote address,
 * never from a request header.
 */
class HttpRequest(
    val method: String,
    val path: String,
    val query: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val remote: InetAddress?,
    /** Set by [markViaMesh] once the request has been accepted on the mesh path. */
    val viaMesh: Boolean = false,
) {
    /** True for a loopback peer, including IPv4-mapped 127.x addresses. A null remote is not loopback. */
    val isLoopback: Boolean
        get() {
            val r = remote
            // Loopback is checked by address, not by name. The string prefix catches ::ffff:127.x
            // addresses held as IPv6.
            return r != null && (r.isLoopbackAddress || r.hostAddress?.startsWith("::ffff:127.") == true)
        }

    /**
     * Returns a new request with every other field passed through, and leaves this instance
     * unchanged.
     */
    fun markViaMesh(): HttpRequest =
        HttpRequest(method, path, query, headers, body, remote, viaMesh = true)
}
