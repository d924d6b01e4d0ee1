// Stand-in for the shell server the desktop app pushes to the phone and adbd starts: it checks the
// token, then answers SCRCPY with a plain text stream standing in for the screen's video, and
// ATTACH with an echo standing in for the control channel.
package adbd

import com.zalvevex.phonelink.core.ShellServerProtocol
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class ShellServer(private val token: String, port: Int) {
    // Reused at once after a stop, as a restarted device program would rebind its port.
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
    }

    fun start(): ShellServer = apply {
        thread(isDaemon = true, name = "shell-server") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "shell-stream") { try { stream(s) } catch (_: Exception) {} finally { s.close() } }
            }
        }
    }

    fun stop() = server.close()

    private fun stream(s: Socket) {
        val input = s.getInputStream().bufferedReader()
        val out = s.getOutputStream()
        fun line(text: String) { out.write("$text\n".toByteArray()); out.flush() }
        if (input.readLine() != token) return line("ERR wrong token")
        val command = input.readLine().orEmpty()
        val words = ShellServerProtocol.parseCommand(command).getOrElse { return line("ERR ${it.message}") }
        line("OK")
        if (words[0] == "ATTACH") {
            // Control messages come back as they went, as the device acknowledges them.
            while (true) { val c = input.read(); if (c < 0) return; out.write(c); out.flush() }
        }
        line("STANDIN-VIDEO ${words.drop(1).joinToString(" ")}")
        var n = 0
        while (true) {
            line("frame ${n++}")
            Thread.sleep(200)
        }
    }
}
