package com.zalvevex.phonelink.core

import java.util.Base64

/**
 * Keeps the ADB private key — and the on-device daemon token — in the
 * key-value store, the key sealed by [BlobSealer].
 */
class AdbKeyBox(private val kv: KeyValueStore, private val sealer: BlobSealer) {

    /**
     * Locks this instance only; another AdbKeyBox on the same store is not excluded.
     */
    @Synchronized
    fun store(pkcs8: ByteArray) {
        kv.edit { putString(K_SEALED_KEY, Base64.getEncoder().encodeToString(sealer.seal(pkcs8))) }
    }

    @Synchronized
    fun read(): ByteArray? {
        val sealed = kv.getString(K_SEALED_KEY) ?: return null
        // Returns null both when no key is stored and when it cannot be opened, so hasKey() may be
        // true while this returns null.
        return try {
            sealer.open(Base64.getDecoder().decode(sealed))
        } catch (_: Exception) {
            null // The sealed key could not be opened.
        }
    }

    @Synchronized
    fun hasKey(): Boolean = kv.getString(K_SEALED_KEY) != null

    @Synchronized
    fun clear() {
        // The token is dropped along with the key, so the next key gets a fresh token.
        kv.edit {
            putString(K_SEALED_KEY, null)
            putString(K_TOKEN, null)
        }
    }

    /**
     * Returns the stored shell server token, creating and storing one
     * with [newToken] if there is none yet.
     */
    @Synchronized
    fun shellToken(newToken: () -> String): String {
        // Check and create run under one lock, so newToken runs only when no token is stored.
        kv.getString(K_TOKEN)?.let { return it }
        val fresh = newToken()
        kv.edit { putString(K_TOKEN, fresh) }
        return fresh
    }

    companion object {
        private const val K_SEALED_KEY = "adb_key_sealed"
        private const val K_TOKEN = "shell_server_token"
    }
}
