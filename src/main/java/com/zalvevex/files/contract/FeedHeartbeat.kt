package com.zalvevex.files.contract

/**
 * `heartbeat` — the server keep-alive; only a timestamp.
 */
data class FeedHeartbeat(
    @Wire("at")
    val at: String,
) : FeedMessage {
    /**
     * Fixed tag; a heartbeat names no root, only the at timestamp.
     */
    override val wireTag: String get() = "heartbeat"
}
