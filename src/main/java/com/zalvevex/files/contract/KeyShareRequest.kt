/*
 * Holds four required String fields for a device: id, pub, name and confirm_code, a wire name
 * KeyShareGrant also uses.
 */
package com.zalvevex.files.contract

data class KeyShareRequest(
    @Wire(name = "device_id")
    val deviceId: String,
    @Wire(name = "device_pub")
    val devicePub: String,
    @Wire(name = "device_name")
    val deviceName: String,
    @Wire(name = "confirm_code")
    val confirmCode: String,
)
