package com.zalvevex.files.contract

/** Result status carried by agent task-result events. */
enum class TaskResultStatus(val wire: String) {
    SUCCEEDED("succeeded"),

    FAILED("failed"),

    REJECTED("rejected");

    /**
     * Matching is exact and case-sensitive; callers must handle null for unrecognised strings.
     */
    companion object {
        /** Resolves a wire string to a status, or null when unknown. */
        fun fromWire(wire: String): TaskResultStatus? = entries.firstOrNull { it.wire == wire }
    }
}
