/*
 * Describes one device as a placement option, with a score, eligibility, reason text, free bytes
 * and ComputerState.
 */
package com.zalvevex.files.contract

/**
 * Nothing here links eligible to reason or score.
 */
data class PlacementOption(
    @Wire(name = "device_id") val deviceId: String,
    @Wire(name = "label") val label: String,
    @Wire(name = "score") val score: Long,
    @Wire(name = "eligible") val eligible: Boolean,
    @Wire(name = "reason") val reason: String,
    @Wire(name = "free_bytes") val freeBytes: Long,
    @Wire(name = "computer_state") val computerState: ComputerState,
)
