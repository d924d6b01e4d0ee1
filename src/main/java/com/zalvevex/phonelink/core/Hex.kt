package com.zalvevex.phonelink.core

/** Lowercase hex, the form tokens and tags are compared in. */
object Hex {
    /** Returns null for an odd length or a character that is not hex. */
    fun decode(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(s[2 * i], 16)
            val lo = Character.digit(s[2 * i + 1], 16)
            if (hi < 0 || lo < 0) return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }
}

/** Lowercase hex of these bytes. */
fun ByteArray.toHex(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) sb.append(Character.forDigit((b.toInt() shr 4) and 0xf, 16)).append(Character.forDigit(b.toInt() and 0xf, 16))
    return sb.toString()
}
