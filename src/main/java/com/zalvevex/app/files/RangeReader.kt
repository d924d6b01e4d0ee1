package com.zalvevex.app.files

import android.os.HandlerThread
import android.os.ProxyFileDescriptorCallback
import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Serves a remote file to other apps as random access: the caller reads at
 * whatever offsets it likes. onRead() may block.
 *
 * Fetched in fixed 1 MiB blocks, with the most recently used ones kept in memory.
 */
class RangeReader(
    private val drive: FilesDrive,
    private val cid: String,
    private val itemId: String,
    private val size: Long,
    private val thread: HandlerThread,
) : ProxyFileDescriptorCallback() {

    // Access-ordered cache; the least recently used block is dropped past KEEP entries.
    private val blocks = object : LinkedHashMap<Long, ByteArray>(KEEP + 1, 0.75f, true) {
        // Inside this object `size` is the map's entry count, not the file size. Holds at most
        // KEEP blocks.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ByteArray>) = size > KEEP
    }

    override fun onGetSize(): Long = size

    override fun onRead(offset: Long, size: Int, data: ByteArray): Int {
        var copied = 0
        while (copied < size) {
            val pos = offset + copied
            // `size` is the requested byte count and `this.size` the file length. Stops at end of
            // file, so the result can be short, or 0 when offset is at or past the end.
            if (pos >= this.size) break
            val index = pos / BLOCK
            val block = block(index)
            // Example: pos 3,145,800 gives index 3 (3 × 1,048,576 = 3,145,728) and within 72.
            val within = (pos - index * BLOCK).toInt()
            val n = minOf(size - copied, block.size - within)
            // A block shorter than BLOCK (the last one, or a short server reply) can end before
            // pos. Breaking here avoids looping forever.
            if (n <= 0) break
            System.arraycopy(block, within, data, copied, n)
            copied += n
        }
        return copied
    }

    private fun block(index: Long): ByteArray {
        blocks[index]?.let { return it }
        val start = index * BLOCK
        // The last block is clipped to the file length. The range end passed below is inclusive,
        // hence end - 1.
        val end = minOf(this.size, start + BLOCK)
        return try {
            val conn = drive.client(cid).content(itemId, start, end - 1)
            try {
                val out = conn.inputStream.use { stream ->
                    // A server that ignored Range answers 200 with the whole
                    // file; the block we want starts `start` bytes in.
                    if (conn.responseCode == HttpURLConnection.HTTP_OK && start > 0) {
                        var left = start
                        while (left > 0) {
                            // skip may return 0 before the end; a read then moves one byte on.
                            val skipped = stream.skip(left).takeIf { it > 0 } ?: if (stream.read() < 0) break else 1L
                            left -= skipped
                        }
                    }
                    val want = (end - start).toInt()
                    var buf = ByteArray(want)
                    var got = 0
                    while (got < want) {
                        val n = stream.read(buf, got, want - got)
                        if (n < 0) break
                        got += n
                    }
                    // A stream that ends early leaves a shorter block, which is served but not
                    // cached, so the next read asks again.
                    if (got != want) buf = buf.copyOf(got)
                    buf
                }
                if (out.size.toLong() == end - start) blocks[index] = out
                out
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            // Any I/O failure reaches the reading app as EIO.
            throw ErrnoException("onRead", OsConstants.EIO)
        }
    }

    override fun onRelease() {
        blocks.clear()
        // Stops the thread passed in. Nothing is read after release.
        thread.quitSafely()
    }

    companion object {
        /**
         * 1 MiB blocks with KEEP of 4 keep at most 4 MiB in memory.
         */
        private const val BLOCK = 1L shl 20
        private const val KEEP = 4
    }
}
