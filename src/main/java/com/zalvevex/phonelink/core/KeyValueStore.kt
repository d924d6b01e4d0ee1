package com.zalvevex.phonelink.core

/** Small typed key-value store behind the settings and key boxes (SharedPreferences on Android). */
interface KeyValueStore {
    fun getString(key: String): String?
    fun getBoolean(key: String, fallback: Boolean): Boolean
    fun getInt(key: String, fallback: Int): Int
    fun getLong(key: String, fallback: Long): Long

    /** Runs [block] against an editor; the puts it makes are saved together. */
    fun edit(block: Editor.() -> Unit)

    interface Editor {
        /** A null [value] removes [key]. */
        fun putString(key: String, value: String?)
        fun putBoolean(key: String, value: Boolean)
        fun putInt(key: String, value: Int)
        fun putLong(key: String, value: Long)
    }
}
