/*
 * Wraps the BouncyCastle RFC 7748 X25519 routines for raw byte arrays. It makes a random private
 * scalar, derives its public point, and computes the shared secret of a private key and a peer's
 * public key, checking sizes with require before the library is called.
 */
package com.zalvevex.phonelink.core

import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519 as Curve

/** X25519 over raw 32-byte keys. */
object X25519 {
    /**
     * One SecureRandom serves every key generated in the process.
     */
    private val random = SecureRandom()

    fun generatePrivateKey(): ByteArray = ByteArray(Curve.SCALAR_SIZE).also { Curve.generatePrivateKey(random, it) }

    fun publicKey(priv: ByteArray): ByteArray {
        require(priv.size == Curve.SCALAR_SIZE) { "private key must be 32 bytes" }
        return ByteArray(Curve.POINT_SIZE).also { Curve.scalarMultBase(priv, 0, it, 0) }
    }

    /** Throws IllegalArgumentException for a key of the wrong size or a low-order point. */
    fun sharedSecret(priv: ByteArray, peerPub: ByteArray): ByteArray {
        require(priv.size == Curve.SCALAR_SIZE) { "private key must be 32 bytes" }
        require(peerPub.size == Curve.POINT_SIZE) { "public key must be 32 bytes" }
        val out = ByteArray(Curve.POINT_SIZE)
        require(Curve.calculateAgreement(priv, 0, peerPub, 0, out, 0)) { "bad public key" }
        return out
    }
}
