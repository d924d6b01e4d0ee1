package com.zalvevex.phonelink.core

/**
 * Pet-offer preferences, read and written directly on the injected
 * [KeyValueStore].
 */
class PetOfferSettings(private val kv: KeyValueStore) {

    /** Master switch. Default ON. */
    var enabled: Boolean
        get() = kv.getBoolean("petOffers.enabled", true)
        set(v) {
            kv.edit { putBoolean("petOffers.enabled", v) }
        }

    /** Watching (read other apps). Default OFF. */
    var readOtherApps: Boolean
        get() = kv.getBoolean("petOffers.readOtherApps", false)
        set(v) {
            kv.edit { putBoolean("petOffers.readOtherApps", v) }
        }

    /** Cooldown window, ms. */
    val cooldownMs: Long
        get() = kv.getLong("petOffers.cooldownMs", 300000L)

    /** Maximum number of text characters to examine. */
    val maxTextChars: Int
        get() = kv.getInt("petOffers.maxTextChars", 8000)

    /** Watching is always `enabled && readOtherApps`. Turning ON arms detection too. */
    var watching: Boolean
        get() = enabled && readOtherApps
        set(on) {
            // Both keys go in one edit, so turning on never leaves readOtherApps set while enabled
            // is off. Turning off leaves enabled unchanged.
            kv.edit {
                putBoolean("petOffers.readOtherApps", on)
                if (on) putBoolean("petOffers.enabled", true)
            }
        }

    /** Stored block list, or the shipped defaults when none is stored. */
    val blockList: List<String> get() = list("petOffers.blockList", PetOfferContract.DEFAULT_BLOCK_LIST)

    /** Stored mute list, or the shipped defaults when none is stored. */
    val muted: List<String> get() = list("petOffers.muted", PetOfferContract.DEFAULT_MUTED)

    /** Returns true if added (false = empty or already present). */
    fun addBlock(entry: String): Boolean = add("petOffers.blockList", blockList, entry)
    fun removeBlock(entry: String): Boolean = remove("petOffers.blockList", blockList, entry)
    fun mute(entry: String): Boolean = add("petOffers.muted", muted, entry)
    fun unmute(entry: String): Boolean = remove("petOffers.muted", muted, entry)

    private fun list(key: String, defaults: List<String>): List<String> {
        // Only a missing key falls back to defaults. A stored empty string reads as an empty list.
        val raw = kv.getString(key) ?: return defaults
        return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Newline separates stored entries, so line breaks inside an entry become spaces.
     */
    private fun clean(v: String): String = v.replace('\n', ' ').replace('\r', ' ').trim()

    private fun add(key: String, current: List<String>, entry: String): Boolean {
        val v = clean(entry)
        // Duplicates are compared case-insensitively, so "Foo" is rejected when "foo" is listed.
        if (v.isEmpty() || current.any { it.equals(v, ignoreCase = true) }) return false
        // With nothing stored, current holds the defaults, so the first add saves defaults plus
        // the entry.
        kv.edit { putString(key, (current + v).joinToString("\n")) }
        return true
    }

    private fun remove(key: String, current: List<String>, entry: String): Boolean {
        val v = clean(entry)
        // Drops every case-insensitive match, not just the first.
        val next = current.filterNot { it.equals(v, ignoreCase = true) }
        if (next.size == current.size) return false
        kv.edit { putString(key, next.joinToString("\n")) }
        return true
    }
}
