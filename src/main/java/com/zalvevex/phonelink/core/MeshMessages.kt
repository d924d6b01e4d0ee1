/*
 * Turns start parameters and state reports into lines of the form key=value, with URL-encoded
 * values, and parses them back. Both decoders share parse and return null when a required field is
 * missing or blank, or when anything throws. Unknown keys are ignored, and for a repeated key the
 * last line wins.
 */
package com.zalvevex.phonelink.core

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Codec for the IPC messages crossing into and out of the :mesh process. They
 * encode plain scalars only as newline-separated `key=value` lines with
 * URL-encoded values.
 */
object MeshMessages {
    /** Intent extra (String, newline key=value) carrying the start params. */
    const val EXTRA_PARAMS = "com.zalvevex.phonelink.MESH_PARAMS"
    /** Reply extra (String). */
    const val EXTRA_REPLY = "com.zalvevex.phonelink.MESH_REPLY"

    const val MSG_REPORT = 1
    const val MSG_RESTART = 2
    const val KEY_REPORT = "report"

    /** Encode start params as `key=value` lines. */
    fun encodeStart(p: MeshStartParams): String = listOf(
        "controlUrl" to p.controlUrl,
        "internalPort" to p.internalPort.toString(),
        "hostname" to p.hostname,
        "meshStateDir" to p.meshStateDir,
        "authKey" to p.authKey,
    ).joinToString("\n") { (k, v) -> "$k=${enc(v)}" }

    fun decodeStart(s: String): MeshStartParams? {
        return try {
            val m = parse(s)
            // Each inner return null exits decodeStart directly. Only authKey may be absent or
            // empty, and it then defaults to an empty string. An internalPort such as "abc" fails
            // toIntOrNull and yields null.
            MeshStartParams(
                controlUrl = m["controlUrl"]?.takeIf { it.isNotEmpty() } ?: return null,
                internalPort = m["internalPort"]?.toIntOrNull() ?: return null,
                hostname = m["hostname"]?.takeIf { it.isNotEmpty() } ?: return null,
                meshStateDir = m["meshStateDir"]?.takeIf { it.isNotEmpty() } ?: return null,
                authKey = m["authKey"] ?: "",
            )
        } catch (e: Exception) {
            null
        }
    }

    fun encodeReport(r: MeshReport): String {
        val sb = StringBuilder()
        sb.append("state=").append(enc(r.state))
        // meshIp is written only when it is non-null. decodeReport also maps an empty IP to null,
        // so both cases decode to a null meshIp.
        r.meshIp?.let { sb.append("\nmeshIp=").append(enc(it)) }
        return sb.toString()
    }

    fun decodeReport(s: String): MeshReport? {
        return try {
            val m = parse(s)
            MeshReport(
                state = m["state"]?.takeIf { it.isNotEmpty() } ?: return null,
                meshIp = m["meshIp"]?.takeIf { it.isNotEmpty() },
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun parse(s: String): Map<String, String> = s.split("\n")
        .mapNotNull { line ->
            val i = line.indexOf('=')
            // Splitting at the first '=' keeps later ones in the value, and lines with no '=' or
            // an empty key are dropped. Encoding escapes newlines and '=' inside values, so the
            // value "a=b" is sent as "a%3Db".
            if (i <= 0) null else line.substring(0, i) to dec(line.substring(i + 1))
        }
        .toMap()

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
    private fun dec(v: String) = URLDecoder.decode(v, "UTF-8")
}
