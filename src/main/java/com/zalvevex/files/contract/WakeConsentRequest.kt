/*
 * Carries a WakeReason and device id; itemId defaults to null.
 */
package com.zalvevex.files.contract

data class WakeConsentRequest(
    @Wire("reason") val reason: WakeReason,
    @Wire("item_id") val itemId: String? = null,
    @Wire("device_id") val deviceId: String,
)
