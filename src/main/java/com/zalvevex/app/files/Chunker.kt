package com.zalvevex.app.files

import com.zalvevex.files.contract.ChunkRef
import com.zalvevex.files.contract.ChunkerParams
import java.io.InputStream

/**
 * Content-defined chunking for chunked uploads: a gear rolling hash cuts where the content says,
 * so an edit moves only the chunks around it and unchanged chunks are not sent again. Chunks and
 * the whole file are hashed with BLAKE3 in the same pass.
 */
object Chunker {
    private const val MIN = 256L * 1024
    private const val AVG = 1024L * 1024
    // One chunk always fits one relay request.
    private const val MAX = 4L * 1024 * 1024
    // A cut where the hash's low 20 bits are zero averages one cut per AVG bytes past MIN.
    private const val MASK = AVG - 1

    val PARAMS = ChunkerParams("gear", "blake3", MIN, AVG, MAX)

    /** The split of a whole stream: its size, BLAKE3 hex, and contiguous chunks from offset 0. */
    class Chunked(val size: Long, val contentHash: String, val chunks: List<ChunkRef>)

    // 256 fixed pseudo-random words (splitmix64 from a fixed seed), so the same bytes cut the same.
    private val GEAR = LongArray(256).also {
        var x = 0x5A17E7E3L
        for (i in it.indices) {
            x += -0x61c8864680b583ebL
            var z = x
            z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
            z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
            it[i] = z xor (z ushr 31)
        }
    }

    fun chunk(input: InputStream): Chunked {
        val whole = Blake3()
        val chunks = ArrayList<ChunkRef>()
        var part = Blake3()
        var start = 0L
        var pos = 0L
        var hash = 0L
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            whole.update(if (n == buf.size) buf else buf.copyOf(n))
            var from = 0
            for (i in 0 until n) {
                hash = (hash shl 1) + GEAR[buf[i].toInt() and 0xff]
                pos++
                val len = pos - start
                if ((len >= MIN && (hash and MASK) == 0L) || len >= MAX) {
                    part.update(buf.copyOfRange(from, i + 1))
                    chunks += ChunkRef(part.finalizeHex(), start, len)
                    part = Blake3()
                    start = pos
                    hash = 0
                    from = i + 1
                }
            }
            if (from < n) part.update(buf.copyOfRange(from, n))
        }
        if (pos > start) chunks += ChunkRef(part.finalizeHex(), start, pos - start)
        return Chunked(pos, whole.finalizeHex(), chunks)
    }
}
