/*
 * Groups key metadata with its devices and pending requests, with each property under a @Wire
 * name.
 */
package com.zalvevex.files.contract

/**
 * Only keyId, createdAt and rotatedFrom default to null.
 */
data class FilesKeyInfo(
    @Wire("key_id") val keyId: String? = null,
    @Wire("created_at") val createdAt: String? = null,
    @Wire("device_ids") val deviceIds: List<String>,
    @Wire("rotated_from") val rotatedFrom: String? = null,
    @Wire("devices") val devices: List<FilesKeyDevice>,
    @Wire("pending_requests") val pendingRequests: List<PendingKeyRequest>,
    @Wire("rotation_needed") val rotationNeeded: Boolean,
)
