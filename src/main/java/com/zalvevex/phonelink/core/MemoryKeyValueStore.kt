/*
 * Keeps every value in one public HashMap, so writes made inside edit are visible to the getters
 * at once, with no separate commit step.
 */
package com.zalvevex.phonelink.core

/** In-memory KV for tests and processes without a platform store. */
class MemoryKeyValueStore : KeyValueStore {
    val map = HashMap<String, Any?>()

    override fun getString(key: String): String? = map[key] as? String
    /**
     * A missing key, a stored null, or a value put under another type all return default; for
     * example, getBoolean on a key written with putString yields default.
     */
    override fun getBoolean(key: String, default: Boolean): Boolean = (map[key] as? Boolean) ?: default
    override fun getInt(key: String, default: Int): Int = (map[key] as? Int) ?: default
    override fun getLong(key: String, default: Long): Long = (map[key] as? Long) ?: default

    override fun edit(block: KeyValueStore.Editor.() -> Unit) {
        object : KeyValueStore.Editor {
            override fun putString(key: String, value: String?) { map[key] = value }
            override fun putBoolean(key: String, value: Boolean) { map[key] = value }
            override fun putInt(key: String, value: Int) { map[key] = value }
            override fun putLong(key: String, value: Long) { map[key] = value }
        }.block()
    }
}
