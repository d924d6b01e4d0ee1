/*
 * Bundles seven String fields with no defaults, so every one must be supplied; each carries a Wire
 * annotation giving its snake_case name.
 */
package com.zalvevex.files.contract

data class KeyEnvelope(
    @Wire(name = "key_id")
    val keyId: String,
    @Wire(name = "device_id")
    val deviceId: String,
    @Wire(name = "wrap_alg")
    val wrapAlg: String,
    @Wire(name = "ephemeral_pub")
    val ephemeralPub: String,
    @Wire(name = "nonce")
    val nonce: String,
    @Wire(name = "wrapped_key")
    val wrappedKey: String,
    @Wire(name = "created_at")
    val createdAt: String,
)
