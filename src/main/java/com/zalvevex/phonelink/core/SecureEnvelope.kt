package com.zalvevex.phonelink.core

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

/**
 * Encrypt-then-MAC envelope for requests and responses sealed under a shared key.
 *
 * Encryption is an HMAC-SHA256 counter-mode keystream; the 32-byte HMAC-SHA256 tag
 * covers the nonce and ciphertext. Per-message keys are derived from the shared key
 * and the nonce using the labels below.
 */
object SecureEnvelope {
    // Key-derivation labels; both peers must use the same strings.
    const val LABEL_MAC: String = "ictrl-v1|mac"
    const val LABEL_ENC_REQ: String = "ictrl-v1|enc-req"
    const val LABEL_ENC_RESP: String = "ictrl-v1|enc-resp"

    // Pairing-pad labels.
    const val LABEL_PAIR: String = "ictrl-pair"
    const val LABEL_WRAP: String = "ictrl-wrap"

    // Anti-replay window, seconds.
    const val TIMESTAMP_WINDOW_S: Long = 120L

    /**
     * One generator is shared by all randomBytes calls.
     */
    private val rng = SecureRandom()

    class Failure(val code: String, message: String) : Exception(message)

    // ---------- primitives ----------

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        // A fresh Mac per call keeps calls from sharing state across threads.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        for (p in parts) {
            mac.update(p)
        }
        return mac.doFinal()
    }

    @Throws(NoSuchAlgorithmException::class)
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Compares in time independent of where the bytes differ; different lengths return false.
     */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    /**
     * HMAC-CTR keystream: block i = HMAC-SHA256(key, nonce || be32(i)), XORed over the data.
     */
    fun keystreamXor(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray {
        val out = ByteArray(data.size)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        var block = 0
        var off = 0
        while (off < data.size) {
            mac.update(nonce)
            mac.update(be32(block))
            val ks = mac.doFinal()
            val n = minOf(ks.size, data.size - off)
            for (i in 0 until n) {
                out[off + i] = (data[off + i].toInt() xor ks[i].toInt()).toByte()
            }
            // Advancing by the full 32-byte block ends the loop after a partial last block. For
            // example, 70 bytes use blocks 0, 1 and 2, and only 6 bytes of block 2.
            off += ks.size
            block += 1
        }
        return out
    }

    /**
     * Big-endian, matching the counter and timestamp encoding both peers hash.
     */
    fun be32(v: Int): ByteArray = ByteBuffer.allocate(4).putInt(v).array()
    fun be64(v: Long): ByteArray = ByteBuffer.allocate(8).putLong(v).array()

    /** First 8 hex chars of SHA-256(key). */
    @Throws(NoSuchAlgorithmException::class)
    fun tokenId(key: ByteArray): String = sha256(key).copyOfRange(0, 4).toHex()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    private fun utf8(s: String) = s.toByteArray(Charsets.UTF_8)

    // ---------- request envelope ----------

    /** True when [obj] carries the v1 envelope shape (otherwise treat as clear JSON). */
    fun looksLikeEnvelope(obj: JSONObject): Boolean = obj.opt("v") is Number &&
        (obj.opt("v") as Number).toDouble() == 1.0 &&
        obj.opt("tok") is String && obj.opt("ct") is String

    class Parsed(
        val tokId: String,
        val ts: Long,
        val nonceHex: String,
        val nonce: ByteArray,
        val ct: ByteArray,
        val tag: ByteArray,
        val tok4: ByteArray,
    )

    /** Strictly parse & shape-validate; throws [Failure]("bad_envelope") on any anomaly. */
    fun parse(obj: JSONObject): Parsed {
        /**
         * Every shape check throws this one failure with code "bad_envelope".
         */
        val bad = Failure("bad_envelope", "Malformed envelope fields")
        val tokId = obj.opt("tok") as? String ?: throw bad
        if (obj.opt("ts") !is Number) throw bad
        val ts = (obj.opt("ts") as Number).toLong()
        if (ts < 0) throw bad
        // Reject timestamps that are not whole, finite values.
        if ((obj.opt("ts") as Number).toDouble() != ts.toDouble()) throw bad
        val nonceHex = obj.opt("nonce") as? String ?: throw bad
        val ctB64 = obj.opt("ct") as? String ?: throw bad
        val tagHex = obj.opt("tag") as? String ?: throw bad
        val nonce = Hex.decode(nonceHex) ?: throw bad
        /**
         * The nonce must be exactly 16 bytes and the tag 32, which is the HMAC-SHA256 output size.
         */
        if (nonce.size != 16) throw bad
        val ct = try {
            Base64.getDecoder().decode(ctB64)
        } catch (e: IllegalArgumentException) {
            throw bad
        }
        val tag = Hex.decode(tagHex) ?: throw bad
        if (tag.size != 32) throw bad
        val tok4 = Hex.decode(tokId) ?: throw bad
        /**
         * tok must be 8 hex chars, the same form tokenId produces.
         */
        if (tok4.size != 4) throw bad
        return Parsed(tokId, ts, nonceHex, nonce, ct, tag, tok4)
    }

    /** Verify the request MAC under [key], then decrypt. Throws [Failure]("bad_tag"). */
    @Throws(Failure::class)
    fun open(p: Parsed, key: ByteArray): String {
        val macKey = hmac(key, utf8(LABEL_MAC), p.nonce)
        // Every header field is bound into the tag, so changing tok, ts, nonce or ct fails
        // verification. The "v1" prefix keeps request tags distinct from "resp" tags.
        val expect = hmac(macKey, utf8("v1"), p.tok4, be64(p.ts), p.nonce, p.ct)
        // The MAC is checked before decrypting, so unauthenticated ciphertext is never decoded.
        if (!constantTimeEquals(expect, p.tag)) {
            throw Failure("bad_tag", "MAC verification failed")
        }
        val encKey = hmac(key, utf8(LABEL_ENC_REQ), p.nonce)
        val plain = keystreamXor(encKey, p.nonce, p.ct)
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plain))
                .toString()
        } catch (e: CharacterCodingException) {
            // A non-UTF-8 payload is reported under the same code as a MAC failure.
            throw Failure("bad_tag", "Decrypted payload is not UTF-8")
        }
    }

    /** Seal the already-rendered response under the request's nonce. */
    fun seal(responseJson: String, key: ByteArray, nonce: ByteArray, nonceHex: String): String {
        val macKey = hmac(key, utf8(LABEL_MAC), nonce)
        // The response reuses the request nonce, so it needs a separate encryption label to get a
        // keystream different from the request's.
        val encKey = hmac(key, utf8(LABEL_ENC_RESP), nonce)
        val ct = keystreamXor(encKey, nonce, utf8(responseJson))
        val tag = hmac(macKey, utf8("resp"), nonce, ct)
        // nonceHex goes into the JSON unescaped, so it must be plain hex as returned by parse.
        return """{"v":1,"nonce":"$nonceHex","ct":"${Base64.getEncoder().encodeToString(ct)}","tag":"${tag.toHex()}"}"""
    }

    // ---------- peer side ----------

    /** Seal a request as a peer would. [nonce] must be fresh per call. */
    fun sealRequest(key: ByteArray, body: String, ts: Long, nonce: ByteArray): JSONObject {
        val tok4 = sha256(key).copyOfRange(0, 4)
        val encKey = hmac(key, utf8(LABEL_ENC_REQ), nonce)
        val macKey = hmac(key, utf8(LABEL_MAC), nonce)
        val ct = keystreamXor(encKey, nonce, utf8(body))
        val tag = hmac(macKey, utf8("v1"), tok4, be64(ts), nonce, ct)
        return JSONObject()
            .put("v", 1).put("tok", tok4.toHex()).put("ts", ts)
            .put("nonce", nonce.toHex()).put("ct", Base64.getEncoder().encodeToString(ct))
            .put("tag", tag.toHex())
    }

    /** Verify a response's MAC, then decrypt it. */
    @Throws(Failure::class, JSONException::class)
    fun openResponse(key: ByteArray, nonce: ByteArray, envelope: JSONObject): String {
        // Malformed base64 raises IllegalArgumentException here, not Failure.
        val ct = Base64.getDecoder().decode(envelope.getString("ct"))
        val tag = Hex.decode(envelope.getString("tag")) ?: throw Failure("bad_response_mac", "bad tag hex")
        val macKey = hmac(key, utf8(LABEL_MAC), nonce)
        val expect = hmac(macKey, utf8("resp"), nonce, ct)
        if (!constantTimeEquals(expect, tag)) {
            throw Failure("bad_response_mac", "response MAC mismatch")
        }
        val encKey = hmac(key, utf8(LABEL_ENC_RESP), nonce)
        // Unlike open, invalid UTF-8 is replaced rather than rejected.
        return String(keystreamXor(encKey, nonce, ct), Charsets.UTF_8)
    }

    // ---------- pairing pad ----------

    /** pad = HMAC(HMAC(shared, "ictrl-pair", clientPub, devicePub), "ictrl-wrap"). */
    fun pairingPad(shared: ByteArray, clientPub: ByteArray, devicePub: ByteArray): ByteArray {
        // Key order matters: clientPub then devicePub, on both sides.
        val prk = hmac(shared, utf8(LABEL_PAIR), clientPub, devicePub)
        return hmac(prk, utf8(LABEL_WRAP))
    }

    fun xor(a: ByteArray, b: ByteArray): ByteArray {
        // The result is truncated to the shorter input.
        val out = ByteArray(minOf(a.size, b.size))
        for (i in out.indices) out[i] = (a[i].toInt() xor b[i].toInt()).toByte()
        return out
    }
}
