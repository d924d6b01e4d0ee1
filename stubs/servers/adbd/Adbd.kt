// Stand-in for this phone's adbd (Wireless debugging), which cannot run here: it speaks ADB over
// loopback, upgrades to TLS with STLS and admits only the keys in its adb_keys file, runs `shell:`
// commands with /bin/sh on this machine, and starts the shell server stand-in for its launch line.
package adbd

import com.zalvevex.phonelink.core.AdbCert
import com.zalvevex.phonelink.core.AdbClient
import com.zalvevex.phonelink.core.AdbMessage
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

class Adbd(private val adbKeys: File, port: Int = 0) {
    private val server = ServerSocket(port, 16, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val tls: SSLContext = serverTls()
    @Volatile private var shellServer: ShellServer? = null

    fun start(): Adbd = apply {
        thread(isDaemon = true, name = "adbd") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "adbd-conn") { try { serve(s) } catch (e: Exception) { println("adbd: ${e.message}") } finally { s.close() } }
            }
        }
    }

    fun stop() {
        server.close()
        shellServer?.stop()
    }

    /** adbd's own certificate; the client's is checked against adb_keys. */
    private fun serverTls(): SSLContext {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(AdbCert.selfSigned(pair.private, pair.public).inputStream())
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setKeyEntry("adbd", pair.private, CharArray(0), arrayOf(cert)) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        val trusted = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                val key = Base64.getEncoder().encodeToString(chain[0].publicKey.encoded)
                if (adbKeys.readLines().none { it.trim() == key }) throw CertificateException("this key is not allowed to debug the phone")
            }
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        return SSLContext.getInstance("TLSv1.3").apply { init(kmf.keyManagers, arrayOf(trusted), null) }
    }

    private fun serve(plain: Socket) {
        var input = DataInputStream(plain.getInputStream())
        var out: OutputStream = plain.getOutputStream()
        fun send(m: AdbMessage) { out.write(m.toByteArray()); out.flush() }
        if (AdbMessage.read(input).command != AdbClient.A_CNXN) return
        send(AdbMessage(AdbClient.A_STLS, AdbClient.A_STLS_VERSION, 0))
        if (AdbMessage.read(input).command != AdbClient.A_STLS) return
        val secure = tls.socketFactory.createSocket(plain, plain.inetAddress.hostAddress, plain.port, false) as SSLSocket
        secure.useClientMode = false
        secure.needClientAuth = true
        secure.startHandshake()
        input = DataInputStream(secure.inputStream)
        out = secure.outputStream
        // Real adbd lists several properties and many features in this banner; this one names only
        // a fixed product and shell_v2.
        send(AdbMessage(AdbClient.A_CNXN, AdbClient.A_VERSION, 256 * 1024, "device::ro.product.name=standin;features=shell_v2"))
        var nextId = 100
        while (true) {
            val m = try { AdbMessage.read(input) } catch (_: Exception) { return }
            if (m.command != AdbClient.A_OPEN) continue
            val service = String(m.data, Charsets.UTF_8).trimEnd('\u0000')
            val id = nextId++
            if (!service.startsWith("shell:")) { send(AdbMessage(AdbClient.A_CLSE, 0, m.arg0)); continue }
            send(AdbMessage(AdbClient.A_OKAY, id, m.arg0))
            val output = run(service.removePrefix("shell:"))
            for (part in output.toList().chunked(4096)) {
                send(AdbMessage(AdbClient.A_WRTE, id, m.arg0, part.toByteArray()))
                AdbMessage.read(input) // the client's OKAY
            }
            send(AdbMessage(AdbClient.A_CLSE, id, m.arg0))
        }
    }

    /** The shell server's launch line starts the stand-in; anything else runs in /bin/sh here. */
    private fun run(command: String): ByteArray {
        if ("app_process" in command && "com.zalvevex.shell.Server" in command) {
            val args = command.split(' ').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            shellServer?.stop()
            shellServer = ShellServer(args.getValue("token"), args.getValue("port").toInt()).start()
            println("adbd: shell server started on port ${args["port"]}")
            return ByteArray(0)
        }
        val p = ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start()
        return p.inputStream.readBytes().also { p.waitFor() }
    }
}
