package com.zalvevex.phonelink.core

import java.io.ByteArrayOutputStream
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature

/**
 * A minimal self-signed X.509 certificate, generated purely as DER
 * byte strings — no BouncyCastle, no framework types.
 */
object AdbCert {

    // 1.2.840.113549.1.1.11 — sha256WithRSAEncryption
    private val SHA256_WITH_RSA = byteArrayOf(
        0x2A, 0x86.toByte(), 0x48, 0x86.toByte(), 0xF7.toByte(), 0x0D, 0x01, 0x01, 0x0B
    )

    // 2.5.4.3 — CN
    private val COMMON_NAME = byteArrayOf(0x55, 0x04, 0x03)

    /**
     * Builds a self-signed certificate.
     *
     * @param priv PKCS#8 private key
     * @param pub  X.509 public key (the same key)
     */
    fun selfSigned(priv: PrivateKey, pub: PublicKey): ByteArray {
        // Algorithm identifier with explicit NULL parameters; the same value is used inside the
        // signed body and again after it.
        val sigAlg = seq(tlv(0x06, SHA256_WITH_RSA), tlv(0x05, ByteArray(0)))
        // A single RDN SET holding CN = "00".
        val name = seq(tlv(0x31, seq(tlv(0x06, COMMON_NAME), tlv(0x0C, "00".toByteArray()))))
        val validity = seq(tlv(0x17, "700101000000Z".toByteArray()),     // 1970-01-01
            tlv(0x17, "491231235959Z".toByteArray()))  // 2049-12-31

        // Field order follows the TBSCertificate layout; there is no explicit version field, so
        // the certificate is read as v1.
        val tbs = seq(
            tlv(0x02, byteArrayOf(0x01)),             // serialNumber = 1
            sigAlg,
            name,                                     // issuer
            validity,
            name,                                     // subject == issuer
            pub.encoded,                              // SubjectPublicKeyInfo — same key
        )
        // X.509 BIT STRING, first octet is the unused-bit count.
        val sig = Signature.getInstance("SHA256withRSA").run {
            // The signature covers exactly these DER bytes of tbs, so nothing may change in tbs
            // after signing.
            initSign(priv); update(tbs); sign()
        }
        return seq(tbs, sigAlg, tlv(0x03, byteArrayOf(0x00) + sig))
    }

    /**
     * Concatenates the parts in the order given and wraps them in a SEQUENCE (tag 0x30).
     */
    private fun seq(vararg parts: ByteArray): ByteArray =
        tlv(0x30, parts.fold(ByteArray(0)) { acc, p -> acc + p })

    /**
     * DER definite length: short form below 128, else 0x81/0x82/0x83 and then big-endian length
     * bytes. For example, a length of 300 is encoded as 82 01 2C.
     */
    private fun tlv(tag: Int, value: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        val n = value.size
        when {
            n < 0x80 -> out.write(n)
            n < 0x100 -> {
                out.write(0x81); out.write(n)
            }

            n < 0x10000 -> {
                out.write(0x82); out.write(n shr 8); out.write(n and 0xFF)
            }

            else -> {
                out.write(0x83); out.write(n shr 16); out.write((n shr 8) and 0xFF); out.write(n and 0xFF)
            }
        }
        out.write(value)
        return out.toByteArray()
    }
}
