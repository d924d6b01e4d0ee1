/*
 * Checks the low-level ADB and stream rules: message framing, the self-signed certificate made
 * from a PKCS#8 key, signing of AUTH tokens, and how PhoneServer's /stream endpoint refuses
 * requests. The framing and certificate tests call AdbMessage and AdbIdentity directly. The auth
 * test runs a small adbd-like peer on a loopback ServerSocket and lets AdbClient talk to it. The
 * stream test pairs once against a PhoneServer without an opener, then sends sealed /stream
 * requests with different openers and source addresses.
 */
package com.zalvevex.phonelink.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.concurrent.thread

/** The rules shell and streams rest on: ADB framing, the certificate, token signing, stream refusals. */
class AdbRulesTest {
    /**
     * A single 2048-bit RSA pair shared by the certificate and auth tests, so the signature can be
     * checked against the same public key.
     */
    private val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun read(bytes: ByteArray) = AdbMessage.read(DataInputStream(ByteArrayInputStream(bytes)))

    @Test
    fun framingRoundTripsAndRefusesBadHeaders() {
        val m = AdbMessage(AdbClient.A_OPEN, 1, 0, "shell:id")
        val back = read(m.toByteArray())
        // The payload read back ends in a NUL because string payloads are terminated. "host::" is
        // six characters, which gives the seven bytes checked next.
        assertEquals(AdbClient.A_OPEN to "shell:id\u0000", back.command to String(back.data))
        assertEquals(7, AdbMessage(AdbClient.A_CNXN, 0, 0, "host::").data.size)
        // The checksum is the sum of the unsigned bytes: 0xff (255) plus 1 is 256, not 255 - 1.
        assertEquals(256, AdbMessage.checksum(byteArrayOf(0xff.toByte(), 1)))
        // Byte 20 begins the header's magic field, which in ADB framing is the command XOR
        // 0xffffffff. Zeroing it has to be rejected.
        val bad = m.toByteArray().also { it[20] = 0 }
        assertTrue(runCatching { read(bad) }.exceptionOrNull() is IllegalArgumentException)
        // Bytes 12 to 15 are the little-endian payload length. Setting bytes 12 and 14 declares
        // 0x200001 bytes, which read must refuse before it allocates anything.
        val huge = AdbMessage(AdbClient.A_WRTE, 1, 1).toByteArray().also { it[12] = 1; it[14] = 0x20 }
        assertTrue(runCatching { read(huge) }.exceptionOrNull()!!.message!!.startsWith("bad adb payload length"))
    }

    @Test
    fun theCertificateIsSelfSignedByTheKey() {
        val identity = AdbIdentity.fromPkcs8(pair.private.encoded)
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(identity.certificateDer.inputStream()) as X509Certificate
        cert.verify(pair.public)
        assertEquals(pair.public, cert.publicKey)
        assertEquals("CN=00", cert.subjectX500Principal.name)
    }

    @Test
    fun anAuthTokenIsSignedAsASha1Digest() {
        val token = ByteArray(20) { it.toByte() }
        var verified = false
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { s ->
                val input = DataInputStream(s.getInputStream())
                val out = s.getOutputStream()
                AdbMessage.read(input)
                out.write(AdbMessage(AdbClient.A_AUTH, AdbClient.AUTH_TOKEN, 0, token).toByteArray())
                val sig = AdbMessage.read(input)
                verified = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
                    init(javax.crypto.Cipher.DECRYPT_MODE, pair.public); doFinal(sig.data)
                }.takeLast(20).toByteArray().contentEquals(token)
                out.write(AdbMessage(AdbClient.A_CNXN, AdbClient.A_VERSION, 4096, "device::").toByteArray())
                AdbMessage.read(input)
                // After the shell OPEN the peer sends CLSE straight away, and the client reports
                // that as a refusal.
                out.write(AdbMessage(AdbClient.A_CLSE, 0, 1).toByteArray())
            }
        }
        val client = AdbClient(AdbIdentity.fromPkcs8(pair.private.encoded)) { Socket(InetAddress.getLoopbackAddress(), server.localPort) }
        // adbd closed the service at once: refused, after a good signature.
        assertEquals("adbd refused shell: for this phone", runCatching { client.shell("id") }.exceptionOrNull()!!.message)
        assertTrue(verified)
        // Nothing listens on loopback port 1, so the connect failure has to come back as
        // AdbException.
        assertTrue(runCatching { AdbClient(AdbIdentity.fromPkcs8(pair.private.encoded)) { Socket(InetAddress.getLoopbackAddress(), 1) }.shell("id") }
            .exceptionOrNull() is AdbException)
    }

    @Test
    fun streamsAreRefusedByWhereTheyComeFromAndWhatTheyAsk() {
        val auth = AuthManager(MemorySessionStore())
        auth.approver = object : PairApprover {
            // Approves every pairing at once, so /pair returns a token without any user step.
            override fun requestApproval(requestId: String, clientName: String, fingerprint: String?, local: Boolean, answer: (Boolean) -> Unit) = answer(true)
            override fun expire(requestId: String) {}
        }
        val hooks = object : ServerHooks {
            override fun config() = ServerConfig("d", "D", false, 8200)
            override fun applyConfig(allowRemote: Boolean?, port: Int?, deviceName: String?) {}
            override fun scheduleStop() {}
        }
        fun server(opener: StreamOpener?) = PhoneServer(auth, RpcDispatcher(hooks), { hooks.config() }, streams = opener)
        val loop = InetAddress.getLoopbackAddress()
        // A plain pairing from loopback returns the token as hex. Decoded, it becomes the key that
        // seals every later /stream body.
        val token = JSONObject(String(server(null).handle(HttpRequest("POST", "/pair", "", emptyMap(),
            """{"client_name":"t","plain":true}""".toByteArray(), loop)).body)).getString("token")
        val key = Hex.decode(token)!!
        fun sealed(body: String) = SecureEnvelope.sealRequest(key, body, System.currentTimeMillis() / 1000, SecureEnvelope.randomBytes(16)).toString().toByteArray()
        fun status(opener: StreamOpener?, body: String, from: InetAddress = loop) =
            server(opener).handle(HttpRequest("POST", "/stream", "", emptyMap(), sealed(body), from)).let { it.status to String(it.body) }
        val video = """{"scid":"1","kind":"video","args":["a"]}"""
        // With the config's remote flag false, a request from a LAN address gets 403 before the
        // opener is ever called.
        assertEquals(403, status({ error("no") }, video, InetAddress.getByName("192.168.1.5")).first)
        assertEquals(404, status(null, video).first)
        // An empty scid or a kind other than video is rejected with 400, even though an opener is
        // present.
        assertEquals(400, status({ error("no") }, """{"scid":"","kind":"video"}""").first)
        assertEquals(400, status({ error("no") }, """{"scid":"1","kind":"audio"}""").first)
        val down = status({ throw java.io.IOException("The shell server is down") }, video)
        assertEquals(503, down.first)
        assertTrue(down.second.contains("The shell server is down"))
        var asked = ""
        // A successful open returns 101, and the opener receives "SCRCPY", the scid and the args
        // joined by spaces.
        assertEquals(101, status({ asked = it; Socket() }, video).first)
        assertEquals("SCRCPY 1 a", asked)
    }
}
