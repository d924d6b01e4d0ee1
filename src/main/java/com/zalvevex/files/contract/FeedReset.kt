package com.zalvevex.files.contract

/**
 * `reset` — the feed for a root must be rebuilt, with the reason why.
 */
data class FeedReset(
    @Wire("root_id")
    val rootId: String,
    @Wire("reason")
    val reason: FeedResetReason,
) : FeedMessage {
    /**
     * Fixed tag; unlike changes, a reset carries no cursor to resume from.
     */
    override val wireTag: String get() = "reset"
}
