/*
 * Pairs a ServedBy and a ComputerState value; snapshot_at is optional and null by default.
 */
package com.zalvevex.files.contract

data class Freshness(
    @Wire(name = "served_by") val servedBy: ServedBy,
    @Wire(name = "computer_state") val computerState: ComputerState,
    @Wire(name = "snapshot_at") val snapshotAt: String? = null,
)
