package com.zalvevex.phonelink

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.zalvevex.phonelink.core.BlobSealer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals small secrets with an AES-GCM key that lives in the Android Keystore under [alias], so the
 * stored blob is useless off this phone. Blob: 1 || ivLen || iv || ciphertext+tag.
 */
class KeystoreSealer(private val alias: String) : BlobSealer {

    @Synchronized
    private fun key(): SecretKey {
        (KeyStore.getInstance(PROVIDER).apply { load(null) }.getKey(alias, null) as? SecretKey)
            ?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        gen.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return gen.generateKey()
    }

    override fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val iv = cipher.iv
        return byteArrayOf(VERSION, iv.size.toByte()) + iv + cipher.doFinal(plain)
    }

    /** Throws on a foreign, truncated or tampered blob. */
    override fun open(sealed: ByteArray): ByteArray {
        require(sealed.size > 2 && sealed[0] == VERSION) { "unknown blob version" }
        val ivLen = sealed[1].toInt() and 0xff
        require(sealed.size > 2 + ivLen) { "truncated blob" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 2, ivLen))
        return cipher.doFinal(sealed, 2 + ivLen, sealed.size - 2 - ivLen)
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val VERSION: Byte = 1
    }
}
