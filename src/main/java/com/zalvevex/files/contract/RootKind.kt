/*
 * Names the kinds of top-level Files space and pairs each one with the string it carries on the
 * wire.
 */
package com.zalvevex.files.contract

enum class RootKind(val wire: String) {
    ZALVEVEX_HOME("zalvevex_home"),

    INBOX("inbox"),

    SHARED("shared"),

    AGENT_OUTPUT("agent_output"),

    DOWNLOADS("downloads"),

    MEETINGS("meetings"),

    SCANS("scans"),

    MEMORY_DRIVE("memory_drive"),

    CODE("code"),

    MODELS("models"),

    USER_ADDED("user_added");

    companion object {
        /**
         * Scans entries in declaration order; an unknown or differently cased string gives null
         * instead of throwing.
         */
        fun fromWire(wire: String): RootKind? = entries.firstOrNull { it.wire == wire }
    }
}
