/*
 * Reports a computer id, protocol, runtime version and ComputerState, each keyed by its Wire name.
 */
package com.zalvevex.files.contract

data class PingResponse(
    @Wire(name = "computer_id") val computerId: String,
    @Wire(name = "protocol") val protocol: String,
    @Wire(name = "runtime_version") val runtimeVersion: String,
    @Wire(name = "computer_state") val computerState: ComputerState,
)
