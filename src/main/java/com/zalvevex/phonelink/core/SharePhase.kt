package com.zalvevex.phonelink.core

/** Screen-share phase; [wire] is its string form. */
enum class SharePhase(val wire: String) {
    /**
     * wire is the string form; changing it changes the emitted value, not the enum name.
     */
    OFF("off"),
    PAUSED("paused"),
    LIVE("live"),
}
