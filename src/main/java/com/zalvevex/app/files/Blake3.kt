package com.zalvevex.app.files

import org.bouncycastle.crypto.digests.Blake3Digest
import org.bouncycastle.crypto.params.Blake3Parameters

/** BLAKE3 (32-byte output) on BouncyCastle's Blake3Digest, plus the lowercase hex the wire uses. */
class Blake3 private constructor(private val digest: Blake3Digest) {
    /** A new incremental hash. */
    constructor() : this(Blake3Digest(256))

    fun update(data: ByteArray): Blake3 = apply { digest.update(data, 0, data.size) }

    fun finalizeBytes(): ByteArray = ByteArray(32).also { digest.doFinal(it, 0) }

    fun finalizeHex(): String = hex(finalizeBytes())

    companion object {
        fun hash(data: ByteArray): ByteArray = Blake3().update(data).finalizeBytes()

        fun hashHex(data: ByteArray): String = hex(hash(data))

        /** Keyed BLAKE3 with a 32-byte [key]. */
        fun keyedHashHex(key: ByteArray, data: ByteArray): String {
            val d = Blake3Digest(256)
            d.init(Blake3Parameters.key(key))
            return Blake3(d).update(data).finalizeHex()
        }

        /** Lowercase hex of [bytes]. */
        fun hex(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) sb.append(String.format("%02x", b.toInt() and 0xff))
            return sb.toString()
        }
    }
}
