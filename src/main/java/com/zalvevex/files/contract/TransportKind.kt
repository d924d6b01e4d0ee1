package com.zalvevex.files.contract

/** Transport path kinds. */
enum class TransportKind(val wire: String) {
    /** Direct same-host endpoint. */
    LOOPBACK("loopback"),

    /** Mesh-routed endpoint. */
    MESH("mesh"),

    /** Relay endpoint. */
    RELAY("relay"),

    /** Gateway endpoint. */
    GATEWAY("gateway");

    /**
     * Comparison is case-sensitive, so "Mesh" yields null rather than MESH; callers handle null.
     */
    companion object {
        /** Resolves a wire string to a transport kind, or null when unknown. */
        fun fromWire(wire: String): TransportKind? = entries.firstOrNull { it.wire == wire }
    }
}
