package com.zalvevex.phonelink.core

/**
 * Pet-offer preferences, read and written directly on the injected
 * [KeyValueStore].
 */
class PetOfferSettings(private val kv: KeyValueStore) {

    /** Master switch. Default ON. */
    var enabled: Boolean
        get() = kv.getBoolean(PetOfferContract.KEY_ENABLED, PetOfferContract.DEFAULT_ENABLED)
        set(v) {
            kv.edit { putBoolean(PetOfferContract.KEY_ENABLED, v) }
        }

    /** Watching (read other apps). Default OFF. */
    var readOtherApps: Boolean
        get() = kv.getBoolean(PetOfferContract.KEY_READ_OTHER_APPS, PetOfferContract.READ_OTHER_APPS_DEFAULT)
        set(v) {
            kv.edit { putBoolean(PetOfferContract.KEY_READ_OTHER_APPS, v) }
        }

    /** Cooldown window, ms. */
    val cooldownMs: Long
        get() = kv.getLong(PetOfferContract.KEY_COOLDOWN_MS, PetOfferContract.DEFAULT_COOLDOWN_MS)

    /** Maximum number of text characters to examine. */
    val maxTextChars: Int
        get() = kv.getInt(PetOfferContract.KEY_MAX_TEXT_CHARS, PetOfferContract.DEFAULT_MAX_TEXT_CHARS)

    /** Watching is always `enabled && readOtherApps`. Turning ON arms detection too. */
    var watching: Boolean
        get() = enabled && readOtherApps
        set(on) {
            // Both keys go in one edit, so turning on never leaves readOtherApps set while enabled
            // is off. Turning off leaves enabled unchanged.
            kv.edit {
                putBoolean(PetOfferContract.KEY_READ_OTHER_APPS, on)
                if (on) putBoolean(PetOfferContract.KEY_ENABLED, true)
            }
        }

    /** Stored block list, or the shipped defaults when none is stored. */
    val blockList: List<String> get() = list(PetOfferContract.KEY_BLOCK_LIST, PetOfferContract.DEFAULT_BLOCK_LIST)

    /** Stored mute list, or the shipped defaults when none is stored. */
    val muted: List<String> get() = list(PetOfferContract.KEY_MUTED, PetOfferContract.DEFAULT_MUTED)

    /** Returns true if added (false = empty or already present). */
    fun addBlock(entry: String): Boolean = add(PetOfferContract.KEY_BLOCK_LIST, blockList, entry)
    fun removeBlock(entry: String): Boolean = remove(PetOfferContract.KEY_BLOCK_LIST, blockList, entry)
    fun mute(entry: String): Boolean = add(PetOfferContract.KEY_MUTED, muted, entry)
    fun unmute(entry: String): Boolean = remove(PetOfferContract.KEY_MUTED, muted, entry)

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
