/*
 * Carries a pending device key request, each field bound to its snake_case wire name by Wire.
 */
package com.zalvevex.files.contract

/**
 * Both timestamps stay unparsed strings here.
 */
data class PendingKeyRequest(
    @Wire(name = "request_id") val requestId: String,
    @Wire(name = "device_id") val deviceId: String,
    @Wire(name = "device_pub") val devicePub: String,
    @Wire(name = "device_name") val deviceName: String,
    @Wire(name = "confirm_code") val confirmCode: String,
    @Wire(name = "created_at") val createdAt: String,
    @Wire(name = "expires_at") val expiresAt: String,
)
