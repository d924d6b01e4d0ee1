/*
 * Holds wake ticket claims; iat and exp are Long values, unlike the string expiry in
 * WakeConsentResponse, and reason is read through WakeReason.
 */
package com.zalvevex.files.contract

data class WakeTicketClaims(
    @Wire(name = "v") val v: Long,
    @Wire(name = "typ") val typ: String,
    @Wire(name = "sub") val sub: String,
    @Wire(name = "computer_id") val computerId: String,
    @Wire(name = "reason") val reason: WakeReason,
    @Wire(name = "device_id") val deviceId: String,
    @Wire(name = "iat") val iat: Long,
    @Wire(name = "exp") val exp: Long,
    @Wire(name = "jti") val jti: String,
    @Wire(name = "kid") val kid: String,
)
