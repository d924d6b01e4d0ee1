/*
 * Request body carrying one device identifier, sent on the wire as device_id.
 */
package com.zalvevex.files.contract

data class UnlockRequest(
    @Wire("device_id") val deviceId: String,
)
