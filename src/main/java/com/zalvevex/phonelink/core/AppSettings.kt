package com.zalvevex.phonelink.core

/**
 * Owns the app's durable settings: the device id is generated once and then kept,
 * remote (non-USB) access is OFF by default, and pairing needs a time-bounded, one-shot grant.
 */
class AppSettings(
    private val kv: KeyValueStore,
    private val defaultName: () -> String,
    private val newId: () -> String,
) {
    /** Stable identity. Minted on first read and stored from then on. */
    @get:Synchronized
    val deviceId: String
        get() = kv.getString(K_DEVICE_ID) ?: newId().also { id -> kv.edit { putString(K_DEVICE_ID, id) } }

    /** True once on-device first setup has been completed. */
    var provisioned: Boolean
        get() = kv.getBoolean(K_PROVISIONED, false)
        set(v) = kv.edit { putBoolean(K_PROVISIONED, v) }

    /** Cached mesh control URL. */
    var meshControlUrl: String?
        get() = kv.getString(K_MESH_URL)
        set(v) = kv.edit { putString(K_MESH_URL, v) }

    /** True when the user deliberately stopped the server. */
    var userStopped: Boolean
        get() = kv.getBoolean(K_USER_STOPPED, false)
        set(v) = kv.edit { putBoolean(K_USER_STOPPED, v) }

    /**
     * An empty name is stored as null, so reads fall back to defaultName().
     */
    var deviceName: String
        get() = kv.getString(K_NAME)?.takeIf { it.isNotEmpty() } ?: defaultName()
        set(v) = kv.edit { putString(K_NAME, v.ifEmpty { null }) }

    /** OFF by default. */
    var allowRemote: Boolean
        get() = kv.getBoolean(K_REMOTE, false)
        set(v) = kv.edit { putBoolean(K_REMOTE, v) }

    var port: Int
        get() = kv.getInt(K_PORT, DEFAULT_PORT)
        set(v) = kv.edit { putInt(K_PORT, v) }

    /** Grant a short-lived, one-shot pairing window lasting [ARM_WINDOW_MS] from [nowMs]. */
    fun armPairing(nowMs: Long) {
        // Re-arming replaces the expiry rather than adding to it. With nowMs = 1_000 the window
        // lasts until 601_000.
        kv.edit { putLong(K_ARMED_UNTIL, nowMs + ARM_WINDOW_MS) }
    }

    /** Non-consuming expiry check. */
    fun isArmed(nowMs: Long): Boolean = kv.getLong(K_ARMED_UNTIL, 0L) > nowMs

    /**
     * Atomically: if the request is local AND a grant is live, spend the grant and allow.
     * One-shot — a spent grant cannot be used again.
     */
    @Synchronized
    fun consumeArmedGrant(local: Boolean, nowMs: Long): Boolean {
        // A non-local request never spends the grant, so it stays live for a local caller until it
        // expires.
        if (local && isArmed(nowMs)) {
            // Writing 0 spends the grant: isArmed then checks 0 > nowMs, which is false for any
            // non-negative clock, so a second call returns false.
            kv.edit { putLong(K_ARMED_UNTIL, 0L) }
            return true
        }
        return false
    }

    /**
     * Reading deviceId here may mint and store the id on first use.
     */
    fun serverConfig() = ServerConfig(deviceId, deviceName, allowRemote, port)

    companion object {
        const val DEFAULT_PORT = 8200
        const val ARM_WINDOW_MS = 10 * 60 * 1000L // 10 minutes

        // These strings are the stored keys, so renaming one orphans its saved value.
        private const val K_DEVICE_ID = "device_id"
        private const val K_NAME = "device_name"
        private const val K_REMOTE = "allow_remote_access"
        private const val K_PORT = "listen_port"
        private const val K_ARMED_UNTIL = "armed_until_ms"
        private const val K_MESH_URL = "mesh_control_url"
        private const val K_USER_STOPPED = "user_stopped"
        private const val K_PROVISIONED = "provisioned"
    }
}
