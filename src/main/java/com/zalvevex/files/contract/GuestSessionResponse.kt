/*
 * Bundles a capability token, expires_at string, guest id and nested ShareSummary; none are
 * optional.
 */
package com.zalvevex.files.contract

data class GuestSessionResponse(
    @Wire(name = "capability_token") val capabilityToken: String,
    @Wire(name = "expires_at") val expiresAt: String,
    @Wire(name = "guest_id") val guestId: String,
    @Wire(name = "share") val share: ShareSummary,
)
