/*
 * Maps the two computer states to their wire strings; fromWire needs an exact match, so "Awake" or
 * any unknown value returns null.
 */
package com.zalvevex.files.contract

enum class WakeConsentResponseComputerState(val wire: String) {
    WAKING("waking"),
    AWAKE("awake");

    companion object {
        fun fromWire(wire: String): WakeConsentResponseComputerState? =
            entries.firstOrNull { it.wire == wire }
    }
}
