package com.zalvevex.files.contract

/**
 * How to populate the replica.
 * Allowed values:
 *  - [FULL] → `"full"` — Full copy of the root.
 *  - [PINNED_ONLY] → `"pinned_only"` — Only pinned items are replicated.
 */
enum class CreateReplicaRequestMode(public val wire: String) {
    /**
     * Full copy of the root. Wire value: `"full"`.
     */
    FULL("full"),
    /**
     * Only pinned items are replicated. Wire value: `"pinned_only"`.
     */
    PINNED_ONLY("pinned_only");

    public companion object {
        /**
         * Matches the wire string exactly and case-sensitively. Returns null for an unrecognized
         * value instead of throwing.
         */
        public fun fromWire(wire: String): CreateReplicaRequestMode? =
            values().firstOrNull { it.wire == wire }
    }
}
