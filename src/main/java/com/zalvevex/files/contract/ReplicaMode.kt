/*
 * Pairs each replication mode with its wire string.
 */
package com.zalvevex.files.contract

/** Replication modes. */
public enum class ReplicaMode(public val wire: String) {
    FULL("full"),
    PINNED_ONLY("pinned_only"),
    ;

    public companion object {
        /**
         * Case-sensitive match; unknown strings yield null.
         */
        public fun fromWire(wire: String): ReplicaMode? = entries.firstOrNull { it.wire == wire }
    }
}
