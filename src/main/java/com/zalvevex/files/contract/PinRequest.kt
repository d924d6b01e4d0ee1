/*
 * Carries one item id, one device id and the pinned flag to apply.
 */
package com.zalvevex.files.contract

data class PinRequest(
    @Wire(name = "item_id") val itemId: String,
    @Wire(name = "device_id") val deviceId: String,
    @Wire(name = "pinned") val pinned: Boolean,
)
