/*
 * Pairs each replica lifecycle state with its wire string.
 */
package com.zalvevex.files.contract

/** Replica lifecycle states. */
public enum class ReplicaState(public val wire: String) {
    SYNCING("syncing"),
    CURRENT("current"),
    BEHIND("behind"),
    PAUSED("paused"),
    ERROR("error"),
    ;

    public companion object {
        /**
         * Exact, case-sensitive match; any unrecognised string returns null.
         */
        public fun fromWire(wire: String): ReplicaState? = entries.firstOrNull { it.wire == wire }
    }
}
