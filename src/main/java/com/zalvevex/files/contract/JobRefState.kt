/*
 * Enumerates the states a JobRef can report, each with its lowercase wire string.
 */
package com.zalvevex.files.contract

enum class JobRefState(val wire: String) {
    QUEUED("queued"),
    RUNNING("running"),
    DONE("done"),
    FAILED("failed"),
    CANCELLED("cancelled");

    companion object {
        /**
         * Returns null instead of throwing when no entry matches, leaving unknown states to the
         * caller.
         */
        fun fromWire(wire: String): JobRefState? =
            entries.firstOrNull { it.wire == wire }
    }
}
