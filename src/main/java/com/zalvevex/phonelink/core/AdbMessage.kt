package com.zalvevex.phonelink.core

import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The ADB wire protocol's unit of exchange: a 24-byte little-endian header,
 * then up to [MAX_PAYLOAD] bytes of payload.
 *
 * ```
 *   u32 command        CNXN  AUTH  OPEN  OKAY  CLSE  WRTE  STLS
 *   u32 arg0           command-specific
 *   u32 arg1           command-specific
 *   u32 data_length
 *   u32 data_check     sum of the payload bytes
 *   u32 magic          command ^ 0xffffffff
 * ```
 */
class AdbMessage(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val data: ByteArray = ByteArray(0),
) {
    /**
     * UTF-8 with a trailing NUL; for example, "host::" becomes 7 bytes.
     */
    constructor(command: Int, arg0: Int, arg1: Int, data: String) : this(
        command, arg0, arg1, (data + "\u0000").toByteArray(Charsets.UTF_8)
    )

    fun toByteArray(): ByteArray {
        val buf = ByteBuffer.allocate(HEADER_LENGTH + data.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(command)
        buf.putInt(arg0)
        buf.putInt(arg1)
        buf.putInt(data.size)
        buf.putInt(checksum(data))
        // Magic is the bitwise NOT, which equals command xor 0xffffffff.
        buf.putInt(command.inv())
        buf.put(data)
        return buf.array()
    }

    override fun toString() = "AdbMessage(${name(command)}, arg0=$arg0, arg1=$arg1, ${data.size} bytes)"

    companion object {
        const val HEADER_LENGTH = 24

        /**
         * The largest accepted payload. The data_length is refused
         * *before* allocation if it is out of range.
         */
        const val MAX_PAYLOAD = 1024 * 1024

        fun read(input: DataInputStream): AdbMessage {
            // readFully throws EOFException if the stream ends mid-header or mid-payload.
            val header = ByteArray(HEADER_LENGTH).also { input.readFully(it) }
            val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = buf.int
            val arg0 = buf.int
            val arg1 = buf.int
            val length = buf.int
            buf.int // data_check, not verified
            val magic = buf.int
            // The header is validated before any payload is read or allocated.
            require(magic == command.inv()) { "bad adb message magic" }
            // A u32 length above 2^31 reads as negative here and is refused, as is anything over
            // MAX_PAYLOAD.
            require(length in 0..MAX_PAYLOAD) { "bad adb payload length $length" }
            return AdbMessage(command, arg0, arg1, ByteArray(length).also { input.readFully(it) })
        }

        /**
         * Sum of unsigned byte values; for example, bytes FF 01 give 256. Int overflow wraps.
         */
        fun checksum(data: ByteArray): Int = data.sumOf { it.toInt() and 0xff } and 0xffffffff.toInt()

        fun name(command: Int): String = when (command) {
            AdbClient.A_CNXN -> "CNXN"
            AdbClient.A_AUTH -> "AUTH"
            AdbClient.A_OPEN -> "OPEN"
            AdbClient.A_OKAY -> "OKAY"
            AdbClient.A_CLSE -> "CLSE"
            AdbClient.A_WRTE -> "WRTE"
            AdbClient.A_STLS -> "STLS"
            else -> "0x" + Integer.toHexString(command)
        }
    }
}
