package com.zalvevex.files.contract

/** One transport candidate with its priority. */
data class TransportCandidate(
    @Wire("kind") val kind: TransportKind,
    @Wire("base_url") val baseUrl: String,
    @Wire("priority") val priority: Long,
    @Wire("max_request_bytes") val maxRequestBytes: Long,
)
