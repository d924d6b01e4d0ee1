/*
 * Four computer states, each paired with its lowercase wire string.
 */
package com.zalvevex.files.contract

// ─── Computer ────────────────────────────────────────────────────────────────

enum class ComputerState(val wire: String) {
    AWAKE("awake"),
    ASLEEP("asleep"),
    WAKING("waking"),
    OFFLINE("offline");

    companion object {
        /**
         * Exact, case-sensitive match, so "Awake" or unknown text returns null.
         */
        fun fromWire(wire: String): ComputerState? = entries.find { it.wire == wire }
    }
}
