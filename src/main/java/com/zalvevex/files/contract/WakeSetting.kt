/*
 * Maps ask, auto and never to wire strings; fromWire returns null on unmatched input.
 */
package com.zalvevex.files.contract

enum class WakeSetting(val wire: String) {
    ASK("ask"),
    AUTO("auto"),
    NEVER("never");

    companion object {
        fun fromWire(wire: String): WakeSetting? = entries.firstOrNull { it.wire == wire }
    }
}
