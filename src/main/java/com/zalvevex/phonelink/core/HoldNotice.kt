package com.zalvevex.phonelink.core

import java.time.Instant

/**
 * Building the on-device notice the user answers when a risky turn is held.
 *
 * The notice tells the user what their bot wants to do without taking any
 * free text from the bot: the body is built only from the effect-category
 * word and the app label.
 *
 * If the user does not answer, the hold expires at EXPIRES_AT, which this
 * module turns into a finishing timeout inside the lease.
 */
object HoldNotice {

    /** Upper bound on how long to wait for an answer. */
    const val LEASE_MS = 45_000L

    /** Longest expiry window considered. */
    const val MAX_MS = 660_000L

    /**
     * This floor still gives an expired or nearly expired hold a few seconds to be answered.
     */
    private const val MIN_MS = 5_000L

    /** Time to wait for an answer: the remaining life of the hold, capped at the lease. */
    fun timeoutMs(expiresAt: String?, nowMs: Long): Long =
        expiryMs(expiresAt, nowMs).coerceAtMost(LEASE_MS)

    private fun expiryMs(expiresAt: String?, nowMs: Long): Long {
        // A null, blank or unparseable timestamp is not an error. It falls back to MAX_MS, so
        // timeoutMs returns the full LEASE_MS.
        val epochMs = expiresAt
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // Adds MIN_MS to the time left, then clamps to MIN_MS..MAX_MS. For a hold expiring in 20 s
        // this gives 25 000 ms, and timeoutMs keeps 25 000 because it is under the lease. A hold
        // already 10 s past gives -5 000, which is raised to 5 000.
        return if (epochMs != null) (epochMs - nowMs + MIN_MS).coerceIn(MIN_MS, MAX_MS) else MAX_MS
    }

    /**
     * The words that can reach the notice. Only a closed vocabulary of
     * effect categories is accepted.
     */
    fun effectPhrase(effect: String?): String = when (effect) {
        "send" -> "send a message"
        "delete" -> "delete something"
        "credential" -> "enter a password or a code"
        "call" -> "place a call"
        "money_app" -> "open a banking or payment app"
        "pay" -> "spend money"
        "security_setting" -> "change a security setting"
        else -> "do something that needs your OK"
    }

    /** The notification body. Names the bot's intent and where to answer. */
    fun body(effect: String?, appLabel: String?): String {
        // An unknown effect maps to the generic phrase, so no text from the bot reaches the body.
        val what = effectPhrase(effect)
        // A blank label is dropped entirely so the sentence never ends in " in ".
        val where = if (appLabel.isNullOrBlank()) "" else " in $appLabel"
        return "Your bot wants to $what$where. Answer it in Zalvevex on your computer " +
            "or any signed-in device."
    }
}
