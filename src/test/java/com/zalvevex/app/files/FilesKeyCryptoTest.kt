package com.zalvevex.app.files

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

/** The crypto the Files key jobs rest on: envelopes, derivations, sealed chunks and heads. */
class FilesKeyCryptoTest {
    private val frk = FilesKeyCrypto.RootKey.generate()
    private val phone = FilesKeyCrypto.x25519Secret()

    private fun fails(block: () -> Any?) = assertTrue(runCatching(block).exceptionOrNull() is IOException)

    @Test
    fun envelopesOpenOnlyForTheirDeviceAndUntouched() {
        val env = FilesKeyCrypto.wrap(frk, FilesKeyCrypto.x25519Public(phone), "and_1", "2026-01-01T00:00:00Z")
        val opened = FilesKeyCrypto.unwrap(FilesKeyCrypto.Envelope.fromJson(env.toJson()), phone)
        assertEquals(frk.keyId, opened.keyId)
        assertArrayEquals(frk.subkey("x"), opened.subkey("x"))
        fails { FilesKeyCrypto.unwrap(env, FilesKeyCrypto.x25519Secret()) }
        // The key id and device id are bound in: an edited envelope does not open.
        fails { FilesKeyCrypto.unwrap(FilesKeyCrypto.Envelope.fromJson(env.toJson().put("key_id", "fk_other")), phone) }
        fails { FilesKeyCrypto.unwrap(FilesKeyCrypto.Envelope.fromJson(env.toJson().put("device_id", "and_2")), phone) }
        fails { FilesKeyCrypto.unwrap(FilesKeyCrypto.Envelope.fromJson(env.toJson().put("wrap_alg", "rsa")), phone) }
        fails { FilesKeyCrypto.unwrap(FilesKeyCrypto.Envelope.fromJson(env.toJson().put("nonce", "AAAA")), phone) }
    }

    @Test
    fun codesAndReplicaIdsComeFromBlake3() {
        val pub = FilesKeyCrypto.x25519Public(phone)
        val d = Blake3.hash("files-key-confirm/1|".toByteArray() + pub)
        val n = java.nio.ByteBuffer.wrap(d, 0, 4).int.toLong() and 0xffffffffL
        assertEquals((n % 1_000_000).toString().padStart(6, '0'), FilesKeyCrypto.confirmCode(pub))
        assertEquals("rp_" + Blake3.hashHex("files-replica-id/1|pc|home|host".toByteArray()).take(24),
            FilesKeyCrypto.replicaId("pc", "home", "host"))
    }

    /** Seals as a replica host does: u32 header length, header, XChaCha20-Poly1305 body. */
    private fun framed(header: JSONObject, body: ByteArray): ByteArray {
        val h = header.toString().toByteArray()
        return java.nio.ByteBuffer.allocate(4).putInt(h.size).array() + h + body
    }

    @Test
    fun sealedChunksAndHeadsAreCheckedBeforeUse() {
        val rid = FilesKeyCrypto.replicaId("pc", "home", "host")
        val sealer = FilesKeyCrypto.ChunkSealer(frk, rid)
        val plain = "chunk bytes".toByteArray()
        val hash = Blake3.hashHex(plain)
        val locator = sealer.locator(hash)
        assertEquals(Blake3.keyedHashHex(frk.subkey("files-replica/1/$rid"), FilesKeyCrypto.unhex(hash)!!), locator)
        val nonce = FilesKeyCrypto.randomBytes(24)
        val header = JSONObject().put("v", 1).put("cipher", "xchacha20poly1305").put("key_id", frk.keyId)
            .put("nonce", FilesKeyCrypto.b64url(nonce)).put("locator", locator).put("plaintext_size", plain.size)
        val body = XChaCha20Poly1305.seal(plain, frk.subkey("files-replica/1/$rid"), nonce,
            "afc1|1|xchacha20poly1305|${frk.keyId}|$locator|${plain.size}".toByteArray())
        assertArrayEquals(plain, sealer.open(framed(header, body), hash))
        fails { sealer.open(framed(JSONObject(header.toString()).put("plaintext_size", 3), body), hash) }
        fails { sealer.open(framed(JSONObject(header.toString()).put("key_id", "fk_old"), body), hash) }
        fails { sealer.open(framed(header, body.copyOf().also { it[0] = (it[0] + 1).toByte() }), hash) }
        fails { sealer.open(framed(header, body), Blake3.hashHex("other".toByteArray())) }
        fails { sealer.open(byteArrayOf(0, 0, 0, 99), hash) }
        // A head names the replica it was sealed for.
        val headPlain = JSONObject().put("replica_id", rid).toString().toByteArray()
        val headHeader = JSONObject().put("v", 1).put("key_id", frk.keyId).put("nonce", FilesKeyCrypto.b64url(nonce))
        val head = framed(headHeader, XChaCha20Poly1305.seal(headPlain, frk.subkey("files-replica/1/$rid/head"), nonce,
            "afh1|1|$rid|${frk.keyId}".toByteArray()))
        assertEquals(frk.keyId, FilesKeyCrypto.headKeyId(head))
        assertEquals(rid, FilesKeyCrypto.openHead(head, frk, rid).getString("replica_id"))
        fails { FilesKeyCrypto.openHead(head, frk, FilesKeyCrypto.replicaId("pc", "home", "elsewhere")) }
        fails { FilesKeyCrypto.openHead(head, FilesKeyCrypto.RootKey.generate(), rid) }
    }
}
