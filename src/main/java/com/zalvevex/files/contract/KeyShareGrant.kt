/*
 * Wraps one KeyEnvelope with the approving device id and a confirm_code string, all required.
 */
package com.zalvevex.files.contract

data class KeyShareGrant(
    @Wire(name = "envelope")
    val envelope: KeyEnvelope,
    @Wire(name = "approved_by_device_id")
    val approvedByDeviceId: String,
    @Wire(name = "confirm_code")
    val confirmCode: String,
)
