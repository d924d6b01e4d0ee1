package com.zalvevex.phonelink.core

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.crypto.Cipher
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * The ADB client: talks to this phone's adbd with the provisioned key ([AdbIdentity]), over TLS
 * with its certificate when adbd asks for STLS (Wireless debugging), or by signing adbd's AUTH token,
 * and runs `shell:` services.
 */
class AdbClient(private val identity: AdbIdentity, private val connect: () -> Socket) {

    /** Runs [command] through `shell:` and returns what it printed. */
    @Throws(AdbException::class)
    fun shell(command: String): String {
        val socket = try {
            connect()
        } catch (e: IOException) {
            throw AdbException("adbd is not reachable: ${e.message}", e)
        }
        try {
            socket.soTimeout = TIMEOUT_MS
            val link = handshake(socket)
            link.send(AdbMessage(A_OPEN, LOCAL_ID, 0, "shell:$command"))
            val out = ByteArrayOutputStream()
            while (true) {
                val m = link.receive()
                when (m.command) {
                    A_OKAY -> {}
                    A_WRTE -> {
                        out.write(m.data)
                        link.send(AdbMessage(A_OKAY, LOCAL_ID, m.arg0))
                    }
                    A_CLSE -> {
                        if (m.arg0 == 0) throw AdbException("adbd refused shell: for this phone")
                        link.send(AdbMessage(A_CLSE, LOCAL_ID, m.arg0))
                        return out.toString(Charsets.UTF_8.name())
                    }
                    else -> throw AdbException("unexpected ${AdbMessage.name(m.command)} from adbd")
                }
            }
        } catch (e: AdbException) {
            throw e
        } catch (e: Exception) {
            throw AdbException("The exchange with adbd failed: ${e.message ?: e.javaClass.simpleName}", e)
        } finally {
            try { socket.close() } catch (_: IOException) {}
        }
    }

    /** One connection's message stream, plain or over TLS. */
    private class Link(socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output: OutputStream = socket.getOutputStream()

        fun send(m: AdbMessage) {
            output.write(m.toByteArray())
            output.flush()
        }

        fun receive(): AdbMessage = AdbMessage.read(input)
    }

    /** CNXN, then STLS (TLS with our certificate) or AUTH (our signature), until adbd's CNXN. */
    private fun handshake(socket: Socket): Link {
        var link = Link(socket)
        link.send(AdbMessage(A_CNXN, A_VERSION, MAX_DATA, "host::features=shell_v2"))
        var signed = false
        while (true) {
            val m = link.receive()
            when (m.command) {
                A_CNXN -> return link
                A_STLS -> {
                    link.send(AdbMessage(A_STLS, A_STLS_VERSION, 0))
                    link = Link(tls(socket))
                }
                A_AUTH -> {
                    if (m.arg0 != AUTH_TOKEN) throw AdbException("unexpected AUTH type ${m.arg0}")
                    // A second token means adbd did not know our key.
                    if (signed) throw AdbException("adbd does not accept this phone's ADB key")
                    link.send(AdbMessage(A_AUTH, AUTH_SIGNATURE, 0, sign(m.data)))
                    signed = true
                }
                else -> throw AdbException("unexpected ${AdbMessage.name(m.command)} during the handshake")
            }
        }
    }

    /** ADB signs the token as if it were a SHA-1 digest: PKCS#1 v1.5 over the SHA-1 DigestInfo. */
    private fun sign(token: ByteArray): ByteArray =
        Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.ENCRYPT_MODE, identity.privateKey)
            doFinal(SHA1_DIGEST_INFO + token)
        }

    /** TLS as adbd expects it: our self-signed certificate as the client's; adbd's own is not checked. */
    private fun tls(socket: Socket): SSLSocket {
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(identity.certificateDer.inputStream()) as X509Certificate
        val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setKeyEntry("adb", identity.privateKey, CharArray(0), arrayOf(cert))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }
        val anyServer = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ctx = SSLContext.getInstance("TLSv1.3").apply { init(kmf.keyManagers, arrayOf(anyServer), null) }
        return (ctx.socketFactory.createSocket(socket, socket.inetAddress.hostAddress, socket.port, true) as SSLSocket).apply {
            useClientMode = true
            startHandshake()
        }
    }

    companion object {
        const val A_CNXN = 0x4e584e43
        const val A_AUTH = 0x48545541
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_CLSE = 0x45534c43
        const val A_WRTE = 0x45545257
        const val A_STLS = 0x534c5453
        const val A_VERSION = 0x01000001
        const val A_STLS_VERSION = 0x01000000
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        private const val MAX_DATA = 256 * 1024
        private const val LOCAL_ID = 1
        private const val TIMEOUT_MS = 30_000

        /** The DER prefix of a SHA-1 DigestInfo, which PKCS#1 v1.5 signing puts before the digest. */
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )
    }
}
