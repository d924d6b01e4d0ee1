package com.zalvevex.phonelink.core

/**
 * A captured still, already encoded.
 *
 * A plain class, not a `data class`: the byte array has no meaningful equality.
 */
class Screenshot(
    val bytes: ByteArray,
    val format: String,
    val pixelWidth: Int,
    val pixelHeight: Int,
)
