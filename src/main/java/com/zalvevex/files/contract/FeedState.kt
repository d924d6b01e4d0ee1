package com.zalvevex.files.contract

/**
 * `state` — the computer's current state, with an optional snapshot time.
 */
data class FeedState(
    @Wire("computer_state")
    val computerState: ComputerState,
    @Wire("snapshot_at")
    val snapshotAt: String? = null,
) : FeedMessage {
    /**
     * Fixed tag; snapshotAt may be null, so readers cannot rely on a snapshot time.
     */
    override val wireTag: String get() = "state"
}
