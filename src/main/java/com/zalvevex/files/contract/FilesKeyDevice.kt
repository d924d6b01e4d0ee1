/*
 * Describes one device in key listings, with each property tagged with its @Wire name.
 */
package com.zalvevex.files.contract

/**
 * Only approvedByDeviceId is optional; it defaults to null.
 */
data class FilesKeyDevice(
    @Wire("device_id") val deviceId: String,
    @Wire("device_name") val deviceName: String,
    @Wire("device_pub") val devicePub: String,
    @Wire("has_current_key") val hasCurrentKey: Boolean,
    @Wire("added_at") val addedAt: String,
    @Wire("approved_by_device_id") val approvedByDeviceId: String? = null,
)
