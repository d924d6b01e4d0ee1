/*
 * Holds a wake-consent reply: a ticket, an expiry kept as a string, the computer state, and an
 * optional wake estimate that defaults to null.
 */
package com.zalvevex.files.contract

data class WakeConsentResponse(
    @Wire(name = "ticket") val ticket: String,
    @Wire(name = "expires_at") val expiresAt: String,
    @Wire(name = "computer_state") val computerState: WakeConsentResponseComputerState,
    @Wire(name = "estimated_wake_s") val estimatedWakeS: Long? = null,
)
