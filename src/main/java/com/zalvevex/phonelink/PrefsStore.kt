/*
 * Adapts SharedPreferences to KeyValueStore: each read maps straight to the matching getter, and
 * edit gathers all writes from the block into one editor before saving them.
 */
package com.zalvevex.phonelink

import android.content.SharedPreferences
import com.zalvevex.phonelink.core.KeyValueStore

/** [KeyValueStore] backed by a plain SharedPreferences file, without any key prefix. */
class PrefsStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun getBoolean(key: String, fallback: Boolean): Boolean = prefs.getBoolean(key, fallback)
    override fun getInt(key: String, fallback: Int): Int = prefs.getInt(key, fallback)
    override fun getLong(key: String, fallback: Long): Long = prefs.getLong(key, fallback)

    override fun edit(block: KeyValueStore.Editor.() -> Unit) {
        val editor = prefs.edit()
        object : KeyValueStore.Editor {
            override fun putString(key: String, value: String?) {
                // A null value removes the key, so a later getString returns null for it.
                if (value == null) editor.remove(key) else editor.putString(key, value)
            }
            override fun putBoolean(key: String, value: Boolean) { editor.putBoolean(key, value) }
            override fun putInt(key: String, value: Int) { editor.putInt(key, value) }
            override fun putLong(key: String, value: Long) { editor.putLong(key, value) }
        }.block()
        // This runs only after block, so all of its puts land in a single write. If block throws,
        // commit is never reached and none of its changes are saved.
        editor.commit() // synchronous write
    }
}
