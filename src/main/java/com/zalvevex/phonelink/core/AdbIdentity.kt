/*
 * Turns an RSA private key, as PEM text or raw PKCS#8 bytes, into an identity holding that key,
 * its matching public key and a self-signed DER certificate from AdbCert. fromPem drops every line
 * that starts with dashes, joins and Base64-decodes the rest, then hands the bytes to fromPkcs8.
 */
package com.zalvevex.phonelink.core

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

/**
 * The adb RSA key pair together with a self-signed certificate for it.
 */
class AdbIdentity(val privateKey: PrivateKey, val publicKey: PublicKey, val certificateDer: ByteArray) {
    companion object {
        fun fromPem(text: String): AdbIdentity = fromPkcs8(
            Base64.getDecoder().decode(
                text.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").trim()
            )
        )

        fun fromPkcs8(pkcs8: ByteArray): AdbIdentity {
            val factory = KeyFactory.getInstance("RSA")
            val priv = factory.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
            val rsaPriv = priv as? RSAPrivateCrtKey
                ?: throw IllegalArgumentException("adb key must be an RSA private key")
            // The public key is rebuilt from the CRT key's modulus and public exponent, so only
            // the private key has to be stored; a key that is not a CRT key is refused just above.
            val pub = factory.generatePublic(RSAPublicKeySpec(rsaPriv.modulus, rsaPriv.publicExponent))
            val der = AdbCert.selfSigned(priv, pub)
            return AdbIdentity(priv, pub, der)
        }
    }
}
