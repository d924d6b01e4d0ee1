package com.zalvevex.phonelink.core

/** What the link reports about, and asks of, the phone's screen side. */
interface ScreenHost {
    /** Whether the app's screen-sharing screen is in front. */
    fun foreground(): Boolean

    /** Whether viewers' input can reach the screen (the accessibility service is connected). */
    fun canTap(): Boolean

    fun consent(): Consent

    /** Keyboard state for the relay, or null when there is none to report. */
    fun keyboard(): Any?

    /** A viewer asked for the screen: ask the person at the phone. */
    fun onScreenRequest()
}
