package com.zalvevex.app.files

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.engines.ChaChaEngine
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.Pack

/**
 * XChaCha20-Poly1305 = HChaCha20 subkey derivation + the IETF ChaCha20-Poly1305 AEAD.
 * BouncyCastle's lightweight ChaCha20-Poly1305 takes the 12-byte nonce that results
 * from the HChaCha20 derivation.
 */
object XChaCha20Poly1305 {

    /**
     * Output is the ciphertext followed by the 16-byte Poly1305 tag, so it is always 16 bytes
     * longer than the plaintext.
     */
    @Throws(InvalidCipherTextException::class)
    fun seal(plain: ByteArray, key: ByteArray, nonce: ByteArray, aad: ByteArray): ByteArray {
        val cipher = cipher(true, key, nonce, aad)
        val out = ByteArray(cipher.getOutputSize(plain.size))
        val n = cipher.processBytes(plain, 0, plain.size, out, 0)
        cipher.doFinal(out, n)
        return out
    }

    /** Returns the plaintext, or null if the input is too short or the authentication tag doesn't verify. */
    fun open(sealed: ByteArray, key: ByteArray, nonce: ByteArray, aad: ByteArray): ByteArray? {
        // Anything shorter than the 16-byte tag cannot authenticate, so it is rejected before the
        // cipher is built.
        if (sealed.size < 16) return null
        // A wrong key or nonce size throws IllegalArgumentException here rather than returning
        // null.
        val cipher = cipher(false, key, nonce, aad)
        val out = ByteArray(cipher.getOutputSize(sealed.size))
        return try {
            val n = cipher.processBytes(sealed, 0, sealed.size, out, 0)
            // doFinal verifies the tag and returns the bytes it wrote; copyOf trims the buffer to
            // processed plus final bytes.
            out.copyOf(n + cipher.doFinal(out, n))
        } catch (_: InvalidCipherTextException) {
            null
        }
    }

    private fun cipher(encrypt: Boolean, key: ByteArray, nonce: ByteArray, aad: ByteArray): ChaCha20Poly1305 {
        require(key.size == 32 && nonce.size == 24) { "XChaCha20-Poly1305 needs a 32-byte key and a 24-byte nonce" }
        // The first 16 nonce bytes feed HChaCha20; the last 8 become the inner nonce.
        val subkey = hchacha20(key, nonce.copyOfRange(0, 16))
        // XChaCha20's actual 12-byte nonce: 4 zero bytes ++ nonce[16..24].
        val iv = ByteArray(12)
        System.arraycopy(nonce, 16, iv, 4, 8)
        return ChaCha20Poly1305().apply {
            // 128 is the tag length in bits, matching the 16-byte minimum checked in open.
            init(encrypt, AEADParameters(KeyParameter(subkey), 128, iv, aad))
        }
    }

    /** HChaCha20(key, 16-byte nonce) → 32-byte subkey (ChaCha20 state rounds, no add-back). */
    fun hchacha20(key: ByteArray, nonce16: ByteArray): ByteArray {
        require(key.size == 32 && nonce16.size == 16)
        val state = IntArray(16)
        // These are the standard ChaCha20 constant words.
        state[0] = 0x61707865; state[1] = 0x3320646e; state[2] = 0x79622d32; state[3] = 0x6b206574
        for (i in 0 until 8) state[4 + i] = Pack.littleEndianToInt(key, i * 4)
        for (i in 0 until 4) state[12 + i] = Pack.littleEndianToInt(nonce16, i * 4)
        val working = IntArray(16)
        ChaChaEngine.chachaCore(20, state, working)
        // Subkey = state words 0..3 and 12..15 of the permuted block (post-rounds, pre add-back).
        val subkey = ByteArray(32)
        // chachaCore adds the input state back onto the rounds' output; subtracting it leaves the
        // bare permuted words HChaCha20 requires.
        for (i in 0 until 4) Pack.intToLittleEndian(working[i] - state[i], subkey, i * 4)
        for (i in 0 until 4) Pack.intToLittleEndian(working[12 + i] - state[12 + i], subkey, 16 + i * 4)
        return subkey
    }
}
