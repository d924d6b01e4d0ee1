/*
 * Keeps one auth key under a single store entry: store seals its UTF-8 bytes and Base64-encodes
 * them, read undoes both steps, and every method locks the instance so calls never interleave.
 */
package com.zalvevex.phonelink.core

import java.util.Base64

/**
 * Stores the mesh auth key sealed at rest via [BlobSealer], Base64-encoded in the
 * [KeyValueStore]. Pure over [KeyValueStore]+[BlobSealer].
 */
class MeshKeyBox(private val kv: KeyValueStore, private val sealer: BlobSealer) {

    @Synchronized
    fun store(authKey: String) {
        kv.edit { putString(K_SEALED_KEY, Base64.getEncoder().encodeToString(sealer.seal(authKey.toByteArray(Charsets.UTF_8)))) }
    }

    @Synchronized
    fun read(): String? {
        val sealedB64 = kv.getString(K_SEALED_KEY) ?: return null
        return try {
            // A bad Base64 string or a blob that fails to open returns null, the same as a missing
            // key.
            String(sealer.open(Base64.getDecoder().decode(sealedB64)), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only checks that the entry exists, so this can be true while read returns null.
     */
    @Synchronized
    fun hasKey(): Boolean = kv.getString(K_SEALED_KEY) != null

    @Synchronized
    fun clear() {
        kv.edit { putString(K_SEALED_KEY, null) }
    }

    companion object {
        private const val K_SEALED_KEY = "mesh_auth_key_sealed"
    }
}
