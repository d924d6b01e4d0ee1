/*
 * Holds nine independent boolean permission flags, each bound to a wire name by Wire.
 */
package com.zalvevex.files.contract

/**
 * No flag has a default, so callers must set all nine.
 */
data class Permissions(
    @Wire(name = "list") val list: Boolean,
    @Wire(name = "read") val read: Boolean,
    @Wire(name = "write") val write: Boolean,
    @Wire(name = "delete") val delete: Boolean,
    @Wire(name = "share") val share: Boolean,
    @Wire(name = "comment") val comment: Boolean,
    @Wire(name = "agent_process") val agentProcess: Boolean,
    @Wire(name = "transfer") val transfer: Boolean,
    @Wire(name = "execute") val execute: Boolean,
)
