/*
 * Maps each task state to its wire string and back.
 */
package com.zalvevex.files.contract

/** `task_state` of `files.inbox.dropped`. */
public enum class InboxDroppedTaskState(public val wire: String) {
    NEEDS_APPROVAL("needs_approval"),
    APPROVED_BY_RULE("approved_by_rule"),
    ;

    public companion object {
        /**
         * Unmatched or differently cased strings return null instead of throwing.
         */
        public fun fromWire(wire: String): InboxDroppedTaskState? = entries.firstOrNull { it.wire == wire }
    }
}
