package com.zalvevex.phonelink.core

/**
 * Command lines the shell server (run as the shell user, launched over adb) accepts on a new stream:
 * `SCRCPY <scid> [args…]` opens a video stream, `ATTACH <scid>` the control side of one.
 */
object ShellServerProtocol {
    private val SCID = Regex("[A-Za-z0-9_-]{1,64}")

    /** The command split into words, or a failure saying why the line is not acceptable. */
    fun parseCommand(line: String): Result<List<String>> {
        val words = line.trim().split(' ').filter { it.isNotEmpty() }
        val verb = words.firstOrNull() ?: return Result.failure(IllegalArgumentException("empty command"))
        val scid = words.getOrNull(1)
        if (scid == null || !SCID.matches(scid)) return Result.failure(IllegalArgumentException("bad scid"))
        return when {
            verb == "SCRCPY" -> Result.success(words)
            verb == "ATTACH" && words.size == 2 -> Result.success(words)
            verb == "ATTACH" -> Result.failure(IllegalArgumentException("ATTACH takes only a scid"))
            else -> Result.failure(IllegalArgumentException("unknown command $verb"))
        }
    }

    /** The shell command lines that start the shell server. */
    class LaunchLines(val lines: List<String>)
}
