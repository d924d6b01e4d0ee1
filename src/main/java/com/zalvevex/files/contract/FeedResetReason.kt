package com.zalvevex.files.contract

/**
 * Reasons carried by FeedReset; cursor_expired repeats an ErrorCode string but is a separate type.
 */
enum class FeedResetReason(
    /** The exact wire string the server emits. */
    val wire: String,
) {
    CURSOR_EXPIRED("cursor_expired"),
    ROOT_REMOVED("root_removed"),
    INDEX_REBUILT("index_rebuilt"),
    ;

    companion object {
        /** Parse a wire string into the enum, returning null for unknown reasons. */
        fun fromWire(wire: String): FeedResetReason? = entries.firstOrNull { it.wire == wire }
    }
}
