package com.zalvevex.phonelink.core

import java.nio.ByteBuffer

/**
 * Plaintext packets of the share's ingest: one kind byte, then its payload. Big-endian numbers.
 * - 1 frame: an Annex-B H.264 access unit
 * - 2 status: one byte, 1 while the phone is sending
 * - 3 config: be32 width, be32 height, be64 scale (IEEE double), be32 rotation
 * - 4 ended: the reason, UTF-8
 */
object BroadcastPacket {
    const val FRAME: Byte = 1
    const val STATUS: Byte = 2
    const val CONFIG: Byte = 3
    const val ENDED: Byte = 4

    fun frame(au: ByteArray): ByteArray = byteArrayOf(FRAME) + au

    fun status(sending: Boolean): ByteArray = byteArrayOf(STATUS, if (sending) 1 else 0)

    fun config(width: Int, height: Int, scale: Double, rotation: Int): ByteArray =
        ByteBuffer.allocate(21).put(CONFIG).putInt(width).putInt(height).putDouble(scale).putInt(rotation).array()

    fun ended(reason: String): ByteArray = byteArrayOf(ENDED) + reason.toByteArray(Charsets.UTF_8)
}
