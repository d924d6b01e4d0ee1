/*
 * Wraps a 32-byte Files root key to individual devices and opens data sealed under it. wrap makes
 * a one-time X25519 agreement with a device's public key, runs it through HKDF-SHA256 to get an
 * XChaCha20-Poly1305 key, and seals the root key with it; unwrap repeats the same derivation from
 * the device secret. The recovered RootKey yields per-replica subkeys, which ChunkSealer uses for
 * chunks and openHead uses, under a separate /head label, for the replica head. Chunks and heads
 * share one blob layout parsed by split: a length-prefixed plaintext JSON header, then the
 * ciphertext, with header fields bound back in as associated data.
 */
package com.zalvevex.app.files

import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject

/**
 * Phone-side envelope crypto for encrypted Files replicas.
 *
 * Build: val frk = RootKey.generate(); val env = wrap(frk, devicePub,
 *   deviceId, createdAt).
 * Open: val frk = unwrap(envelope, deviceSecret) then ChunkSealer(frk,
 *   replicaId) and openHead(...).
 */
object FilesKeyCrypto {

    /**
     * Stored in every envelope and checked first by unwrap, so an envelope naming any other value
     * is rejected before any key material is derived.
     */
    const val WRAP_ALG = "x25519-hkdf-sha256-xchacha20poly1305"
    /**
     * The only cipher name a chunk header may carry; ChunkSealer.open also binds it into the
     * associated data.
     */
    const val CIPHER = "xchacha20poly1305"
    /**
     * A 1 MiB limit on a sealed replica head, checked by openHead before the blob is parsed.
     */
    private const val MAX_HEAD_BYTES = 1_048_576

    private val random = SecureRandom()
    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    // -- minimal base64url (padding-free) ---------------------------------

    fun b64url(b: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /**
     * Returns null instead of throwing, so callers can turn any bad field into their own error
     * with ?:.
     */
    fun unb64url(s: String): ByteArray? {
        return try {
            // Trailing '=' is stripped, so padded input is accepted as well as the padding-free
            // form that b64url writes.
            Base64.getUrlDecoder().decode(s.trimEnd('='))
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun unhex(s: String): ByteArray? {
        // Odd-length input can't form whole bytes and yields null: "abc" gives null, while "0aff"
        // gives the bytes 0x0a and 0xff.
        if (s.length % 2 != 0) return null
        return try {
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (_: NumberFormatException) {
            null
        }
    }

    // -- HKDF-SHA256 (32 bytes out) ----------------------------------------

    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val out = ByteArray(32)
        val gen = HKDFBytesGenerator(SHA256Digest())
        // An empty salt is passed to the library as null, meaning no salt; RootKey.subkey always
        // takes this path.
        gen.init(HKDFParameters(ikm, if (salt.isEmpty()) null else salt, info))
        gen.generateBytes(out, 0, 32)
        return out
    }

    // -- X25519 -------------------------------------------------------------

    fun x25519Secret(): ByteArray = ByteArray(32).also { X25519.generatePrivateKey(random, it) }

    fun x25519Public(secret: ByteArray): ByteArray {
        val pub = ByteArray(32)
        // unwrap uses this to recompute the device's public key for the HKDF salt instead of
        // taking that key as an input.
        X25519.generatePublicKey(secret, 0, pub, 0)
        return pub
    }

    fun x25519(secret: ByteArray, peerPub: ByteArray): ByteArray {
        // Inputs must be raw 32-byte values; other sizes fail with IllegalArgumentException, not
        // IOException.
        require(secret.size == 32 && peerPub.size == 32) { "X25519 inputs are 32 bytes" }
        val shared = ByteArray(32)
        // calculateAgreement returns false when the result is all zero, as with a low-order peer
        // key, and that case becomes an IOException before any key is derived from it.
        if (!X25519.calculateAgreement(secret, 0, peerPub, 0, shared, 0)) {
            throw IOException("X25519 produced the all-zero secret")
        }
        return shared
    }

    // -- pairing confirmation + ids ------------------------------------------

    /** 6-digit confirmation code derived from a device's public key. */
    fun confirmCode(devicePub: ByteArray): String {
        val prefix = "files-key-confirm/1|".toByteArray()
        val digest = Blake3.hash(prefix + devicePub)
        // The first four digest bytes are read big-endian as an unsigned value from 0 to
        // 4294967295; using Long keeps a set top bit from making it negative.
        val n = ((digest[0].toLong() and 0xff) shl 24) or
            ((digest[1].toLong() and 0xff) shl 16) or
            ((digest[2].toLong() and 0xff) shl 8) or
            (digest[3].toLong() and 0xff)
        // Reduced to six decimal digits and left-padded: a value of 1000000 (bytes 00 0F 42 40)
        // gives "000000", and 42 gives "000042".
        return (n % 1_000_000).toString().padStart(6, '0')
    }

    fun replicaId(sourceComputerId: String, rootId: String, hostDeviceId: String): String {
        // The three ids follow a versioned tag and are joined with '|', so the same triple always
        // yields the same id.
        val canon = "files-replica-id/1|$sourceComputerId|$rootId|$hostDeviceId".toByteArray()
        return "rp_${Blake3.hex(Blake3.hash(canon)).take(24)}"
    }

    // -- the root key + per-device envelope wrap --------------------------------

    /** The Files root key. */
    class RootKey(val keyId: String, internal val bytes: ByteArray) {
        init {
            // Rejects any other length, so every RootKey holds exactly 32 bytes of key material.
            require(bytes.size == 32) { "a Files root key is 32 bytes" }
        }

        /** `HKDF-SHA256(frk, salt = empty, info = info)`. */
        fun subkey(info: String): ByteArray = hkdf(bytes, ByteArray(0), info.toByteArray())

        companion object {
            // The key id and the key bytes are drawn independently at random; the id is not
            // derived from the key.
            fun generate(): RootKey =
                RootKey("fk_${Blake3.hex(randomBytes(12))}", randomBytes(32))
        }
    }

    /** One wrapped envelope, wire-shaped. */
    class Envelope(
        val keyId: String,
        val deviceId: String,
        val ephemeralPub: String,
        val nonce: String,
        val wrappedKey: String,
        val createdAt: String,
        val wrapAlg: String = WRAP_ALG,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("key_id", keyId)
            .put("device_id", deviceId)
            .put("wrap_alg", wrapAlg)
            .put("ephemeral_pub", ephemeralPub)
            .put("nonce", nonce)
            .put("wrapped_key", wrappedKey)
            .put("created_at", createdAt)

        companion object {
            // getString makes the key, device and crypto fields mandatory and throws JSONException
            // if one is missing, while a missing created_at becomes an empty string and a missing
            // wrap_alg falls back to WRAP_ALG.
            fun fromJson(o: JSONObject): Envelope = Envelope(
                keyId = o.getString("key_id"),
                deviceId = o.getString("device_id"),
                ephemeralPub = o.getString("ephemeral_pub"),
                nonce = o.getString("nonce"),
                wrappedKey = o.getString("wrapped_key"),
                createdAt = o.optString("created_at"),
                wrapAlg = o.optString("wrap_alg", WRAP_ALG),
            )
        }
    }

    /** salt = ephemeralPub || devicePub, info = "files-envelope/1/{deviceId}",
     * aad = "afe1|{keyId}|{deviceId}". */
    fun wrap(
        frk: RootKey,
        devicePub: ByteArray,
        deviceId: String,
        createdAt: String,
        ephemeralSecret: ByteArray? = null,
        nonce: ByteArray? = null,
    ): Envelope {
        // Callers may pass a fixed ephemeral secret and nonce to reproduce a known envelope;
        // otherwise both are fresh random values.
        val eph = ephemeralSecret ?: x25519Secret()
        val ephPub = x25519Public(eph)
        val shared = x25519(eph, devicePub)
        // The salt binds both public keys and the info binds the device id, so one shared secret
        // can't yield a wrap key for another device.
        val wrapKey = hkdf(shared, ephPub + devicePub, "files-envelope/1/$deviceId".toByteArray())
        val nonce24 = nonce ?: randomBytes(24)
        // The associated data ties the ciphertext to the key id and the device id; editing either
        // field in the envelope makes unwrap fail authentication.
        val wrapped = XChaCha20Poly1305.seal(
            key = wrapKey,
            nonce = nonce24,
            aad = "afe1|${frk.keyId}|$deviceId".toByteArray(),
            plain = frk.bytes,
        )
        return Envelope(frk.keyId, deviceId, b64url(ephPub), b64url(nonce24), b64url(wrapped), createdAt)
    }

    /** Open an envelope addressed to `deviceSecret`; returns the RootKey. */
    fun unwrap(env: Envelope, deviceSecret: ByteArray): RootKey {
        // The algorithm is checked first, so an unsupported envelope gets a different message from
        // a damaged one.
        if (env.wrapAlg != WRAP_ALG) throw IOException("Unknown Files key wrapping ${env.wrapAlg}")
        val ephPub = unb64url(env.ephemeralPub)?.takeIf { it.size == 32 }
            ?: throw IOException("Damaged Files key envelope")
        val nonce = unb64url(env.nonce)?.takeIf { it.size == 24 }
            ?: throw IOException("Damaged Files key envelope")
        // 48 bytes is the 32-byte root key plus the 16-byte Poly1305 tag; any other length is
        // treated as damage.
        val wrapped = unb64url(env.wrappedKey)?.takeIf { it.size == 48 }
            ?: throw IOException("Damaged Files key envelope")
        val devicePub = x25519Public(deviceSecret)
        // This mirrors wrap: the device secret with the ephemeral public key reaches the same
        // shared value that wrap got from the ephemeral secret and the device public key.
        val shared = x25519(deviceSecret, ephPub)
        val wrapKey = hkdf(shared, ephPub + devicePub, "files-envelope/1/${env.deviceId}".toByteArray())
        // A null result covers both a wrong device secret and tampering with key_id, device_id or
        // the ciphertext.
        val frk = XChaCha20Poly1305.open(wrapped, wrapKey, nonce, "afe1|${env.keyId}|${env.deviceId}".toByteArray())
            ?: throw IOException("This Files key envelope doesn't open with this phone's key")
        return RootKey(env.keyId, frk)
    }

    // -- chunk sealing -------------------------------------------------------------

    /** Raised when sealed data is malformed or fails authentication. */
    class IntegrityException(message: String) : IOException(message)

    /** Locates and opens the sealed chunks of one replica under one Files key. */
    class ChunkSealer(frk: RootKey, replicaId: String) {
        val keyId: String = frk.keyId
        /**
         * Each replica gets its own subkey, so under one root key the locators and ciphertexts
         * differ between replicas.
         */
        private val key = frk.subkey("files-replica/1/$replicaId")

        /** Keyed BLAKE3 of the plaintext hash, so a locator can't be derived
         *  from the plaintext without the replica key. */
        fun locator(plaintextHash: String): String {
            // The hash must decode from hex to exactly 32 bytes; anything else raises
            // IntegrityException.
            val hash = unhex(plaintextHash)?.takeIf { it.size == 32 }
                ?: throw IntegrityException("$plaintextHash is not a blake3 hash")
            return Blake3.keyedHashHex(key, hash)
        }

        /** Open one sealed chunk and verify its header, locator, size and hash. */
        fun open(blob: ByteArray, plaintextHash: String): ByteArray {
            // Fields are read with defaults, so a missing field fails the checks below instead of
            // throwing JSONException; plaintext_size defaults to -1, which no decrypted length can
            // equal.
            val (header, body) = split(blob)
            val v = header.optInt("v")
            val cipher = header.optString("cipher")
            val keyId = header.optString("key_id")
            val locator = header.optString("locator")
            val plaintextSize = header.optLong("plaintext_size", -1)
            if (v != 1 || cipher != CIPHER) {
                throw IntegrityException("unknown sealed format v$v $cipher")
            }
            // A different key id raises a plain IOException rather than IntegrityException, so
            // callers can tell a wrong key from damaged data.
            if (keyId != this.keyId) {
                throw IOException("This chunk was sealed with Files key $keyId.")
            }
            val nonce = unb64url(header.optString("nonce"))?.takeIf { it.size == 24 }
                ?: throw IntegrityException("bad chunk nonce")
            // Recomputing the locator from the expected hash rejects a blob stored under the wrong
            // locator before anything is decrypted.
            if (locator != this.locator(plaintextHash)) {
                throw IntegrityException("chunk locator does not match")
            }
            // The version, cipher, key id, locator and size all go into the associated data, so
            // changing any of them in the plaintext header makes authentication fail.
            val plaintext = XChaCha20Poly1305.open(
                sealed = body,
                key = key,
                nonce = nonce,
                aad = "afc1|$v|$cipher|$keyId|$locator|$plaintextSize".toByteArray(),
            ) ?: throw IntegrityException("sealed chunk failed authentication")
            // Size and then hash are checked after decryption, so the returned bytes match both
            // the header and the hash the caller asked for.
            if (plaintext.size.toLong() != plaintextSize) {
                throw IntegrityException("sealed chunk size does not match")
            }
            val actual = Blake3.hashHex(plaintext)
            if (actual != plaintextHash) {
                throw IntegrityException("chunk hash $actual, expected $plaintextHash")
            }
            return plaintext
        }
    }

    /** Sealed blob layout: 4-byte big-endian header length, the plaintext
     * JSON header, then the sealed body. */
    private fun split(blob: ByteArray): Pair<JSONObject, ByteArray> {
        if (blob.size < 4) {
            throw IntegrityException("sealed blob too short")
        }
        // The first four bytes are a big-endian length: 00 00 00 10 means a 16-byte header, so the
        // blob must be at least 20 bytes.
        val headerLen = ((blob[0].toInt() and 0xff) shl 24) or
            ((blob[1].toInt() and 0xff) shl 16) or
            ((blob[2].toInt() and 0xff) shl 8) or
            (blob[3].toInt() and 0xff)
        // Two bytes is the shortest JSON object, "{}". The upper bound keeps the header inside the
        // blob and also rejects lengths that read as negative when the top bit is set.
        if (headerLen < 2 || headerLen > blob.size - 4) {
            throw IntegrityException("sealed blob header damaged")
        }
        val header = try {
            JSONObject(String(blob, 4, headerLen))
        } catch (e: Exception) {
            throw IntegrityException("sealed blob header unreadable")
        }
        // Everything after the header, possibly empty, is returned as a copied body.
        return header to blob.copyOfRange(4 + headerLen, blob.size)
    }

    /** `key_id` from a replica head, read WITHOUT authenticating, so the
     * right key can be recovered before opening. */
    fun headKeyId(bytes: ByteArray): String {
        val (header, _) = split(bytes)
        val keyId = header.optString("key_id")
        if (keyId.isEmpty()) throw IntegrityException("replica head damaged")
        return keyId
    }

    /** Open a sealed replica head. */
    fun openHead(bytes: ByteArray, frk: RootKey, replicaId: String): JSONObject {
        // The size is limited before split, so an oversized head is refused before its body is
        // copied.
        if (bytes.size > MAX_HEAD_BYTES) throw IntegrityException("replica head too big")
        val (header, body) = split(bytes)
        if (header.optInt("v") != 1) throw IntegrityException("replica head damaged")
        val keyId = header.optString("key_id")
        if (keyId != frk.keyId) throw IOException("This replica was sealed with Files key $keyId.")
        val nonce = unb64url(header.optString("nonce"))?.takeIf { it.size == 24 }
            ?: throw IntegrityException("replica head damaged")
        // The head uses its own subkey, the chunk label plus /head, and its own associated-data
        // tag, so a chunk blob can't pass as a head, or a head as a chunk.
        val plaintext = XChaCha20Poly1305.open(
            sealed = body,
            key = frk.subkey("files-replica/1/$replicaId/head"),
            nonce = nonce,
            aad = "afh1|1|$replicaId|$keyId".toByteArray(),
        ) ?: throw IntegrityException("replica head failed authentication")
        val head = JSONObject(String(plaintext))
        // The replica id is checked again inside the decrypted content, beyond its role in the key
        // and the associated data.
        if (head.optString("replica_id") != replicaId) {
            throw IntegrityException("replica head names another replica")
        }
        return head
    }
}
