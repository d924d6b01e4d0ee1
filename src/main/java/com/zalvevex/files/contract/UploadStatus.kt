/*
 * Immutable record of an upload session's state, its need list, byte progress, expiry string and
 * per-request byte limit.
 */
package com.zalvevex.files.contract

data class UploadStatus(
    @Wire("session_id") val sessionId: String,
    @Wire("state") val state: UploadState,
    @Wire("need") val need: List<String>,
    @Wire("received_bytes") val receivedBytes: Long,
    @Wire("total_bytes") val totalBytes: Long,
    @Wire("expires_at") val expiresAt: String,
    @Wire("max_request_bytes") val maxRequestBytes: Long,
)
