package com.zalvevex.files.contract

/**
 * Common shape of all feed-stream event messages.
 */
sealed interface FeedMessage {
    /** The wire tag identifying this message kind. */
    val wireTag: String
}
