package com.zalvevex.phonelink.core

/**
 * Pure gate in front of the pet notice pipeline:
 * app blocklist, mute, cooldown, duplicate suppression, and a
 * re-read interval. Time is injected (pass epoch millis).
 */
class PetNoticeGate(
    private val settings: PetOfferSettings,
    /** This app's own package — echo/own-app notifications never speak. */
    private val ownPackage: String? = null,
) {
    enum class Block {
        OWN_APP, PASSWORD_MANAGER, BANKING, MESSAGES, USER_BLOCKED, MUTED
    }

    /**
     * Absent identity → permissive: with neither a name nor an app id,
     * nothing is blocked.
     */
    fun blockReason(appName: String?, appId: String?): Block? {
        // Blank or whitespace-only values count as absent.
        val name = appName?.trim()?.takeIf { it.isNotEmpty() }
        val pkg = appId?.trim()?.takeIf { it.isNotEmpty() }
        val userBlock = settings.blockList
        val mutes = settings.muted

        // Name rules run before any app-id rule, so a name match wins even when the app id is this
        // app's own package.
        if (name != null) {
            if (PetOfferContract.PASSWORD_MANAGER_NAMES.any { it.equals(name, ignoreCase = true) }) return Block.PASSWORD_MANAGER
            // Keywords must match as whole words, so a keyword embedded inside a longer word does
            // not block.
            if (bankingWords.any { it.containsMatchIn(name) }) return Block.BANKING
            if (userBlock.any { it.equals(name, ignoreCase = true) }) return Block.USER_BLOCKED
            if (mutes.any { it.equals(name, ignoreCase = true) }) return Block.MUTED
        }

        if (pkg != null) {
            // Unlike the other checks this one is case-sensitive, and a null ownPackage never
            // matches.
            if (pkg == ownPackage) return Block.OWN_APP
            if (PetOfferContract.PASSWORD_MANAGER_APP_IDS.any { it.equals(pkg, ignoreCase = true) }) return Block.PASSWORD_MANAGER
            if (PetOfferContract.MESSAGES_ANDROID_PACKAGES.any { it.equals(pkg, ignoreCase = true) }) return Block.MESSAGES
            if (userBlock.any { it.equals(pkg, ignoreCase = true) }) return Block.USER_BLOCKED
            if (mutes.any { it.equals(pkg, ignoreCase = true) }) return Block.MUTED
        }

        return null
    }

    private val bankingWords = PetOfferContract.BANKING_NAME_KEYWORDS
        .map { Regex("\\b" + Regex.escape(it) + "\\b", RegexOption.IGNORE_CASE) }

    private val lastRead = HashMap<String, Long>()   // readKey -> epoch millis
    private val lastOffer = HashMap<String, Long>()  // windowKey -> epoch millis
    // Access-ordered, so the first key is the window used longest ago, never the current one.
    private val linesSeen = LinkedHashMap<String, LinkedHashSet<String>>(16, 0.75f, true) // windowKey -> lines

    /** Should the watcher re-read this key (false inside the 30 s dedupe interval)? */
    @Synchronized
    fun shouldRead(readKey: String, nowMs: Long): Boolean {
        val last = lastRead[readKey]
        // With last at 10_000, a read at 39_999 is refused and one at 40_000 passes.
        if (last != null && nowMs - last < PetOfferContract.SAME_WINDOW_REREAD_MS) return false
        lastRead[readKey] = nowMs
        if (lastRead.size > 256) {
            // Pruning drops only expired keys, so more than 256 fresh keys all stay.
            lastRead.entries.removeIf { nowMs - it.value >= PetOfferContract.SAME_WINDOW_REREAD_MS }
        }
        return true
    }

    /** Cooldown + per-window duplicate suppression; records on success. */
    @Synchronized
    fun allowOffer(windowKey: String, line: String, nowMs: Long): Boolean {
        val seen = linesSeen.getOrPut(windowKey) { LinkedHashSet() }
        // A repeated line is refused forever, not only during the cooldown.
        if (line in seen) return false
        val last = lastOffer[windowKey]
        if (last != null && nowMs - last < settings.cooldownMs) return false
        lastOffer[windowKey] = nowMs
        if (lastOffer.size > 256) lastOffer.entries.removeIf { nowMs - it.value >= settings.cooldownMs }
        seen.add(line)
        // LinkedHashSet keeps insertion order, so this evicts the oldest line.
        if (seen.size > 32) seen.remove(seen.first())
        if (linesSeen.size > 128) linesSeen.remove(linesSeen.keys.first())
        return true
    }
}
