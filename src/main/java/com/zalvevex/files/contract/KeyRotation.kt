/*
 * Links key_id to rotated_from and the rotating device, and carries a KeyEnvelope list that may be
 * empty.
 */
package com.zalvevex.files.contract

data class KeyRotation(
    @Wire(name = "key_id")
    val keyId: String,
    @Wire(name = "rotated_from")
    val rotatedFrom: String,
    @Wire(name = "rotated_by_device_id")
    val rotatedByDeviceId: String,
    @Wire(name = "envelopes")
    val envelopes: List<KeyEnvelope>,
)
