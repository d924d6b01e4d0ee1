package com.zalvevex.phonelink.core

/** One paired client: its token id, key and where it was last seen. */
data class AuthSession(
    val id: String,
    val keyHex: String,
    val clientName: String,
    val grantedAtMs: Long,
    val lastActiveAtMs: Long,
    val lastAddress: String?,
    val lastVia: String?,
) {
    /** The 32-byte session key, or null if [keyHex] is not one. */
    val key: ByteArray? get() = Hex.decode(keyHex)?.takeIf { it.size == 32 }
}
