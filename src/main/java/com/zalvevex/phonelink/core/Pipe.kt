package com.zalvevex.phonelink.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bidirectional byte splicer for the `/stream` upgrade.
 *
 * Once a stream connection is upgraded it is no longer HTTP — it is raw scrcpy
 * bytes. Two daemon threads copy each direction to EOF, and the close callback
 * runs once as soon as either direction ends.
 */
object Pipe {
    /** Copy [input] → [output] until EOF or error, then signal [onDone]. */
    fun copy(input: InputStream, output: OutputStream, onDone: () -> Unit): Thread {
        val t = Thread({
            // Each direction gets its own 64 KiB buffer.
            val buf = ByteArray(64 * 1024)
            try {
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    // Flushing after every chunk stops interactive bytes from sitting in a
                    // buffered stream.
                    output.flush()
                }
            } catch (_: IOException) {
                // Half-close or a torn-down peer is just how a stream ends.
            } finally {
                // onDone runs from finally, so it fires on EOF, on IOException and on any other
                // throwable.
                onDone()
            }
        }, "phonelink-pipe")
        // As a daemon, a copier blocked in read() never keeps the JVM alive.
        t.isDaemon = true
        t.start()
        return t
    }

    /** Splice two duplex pairs until both directions end, running [close] once when the first one does. */
    fun join(
        aIn: InputStream, aOut: OutputStream,
        bIn: InputStream, bOut: OutputStream,
        close: () -> Unit,
    ) {
        val closed = AtomicBoolean(false)
        // Both copiers call onDone, and the compare-and-set lets close run only once.
        val once = {
            if (closed.compareAndSet(false, true)) close()
        }
        val a = copy(aIn, bOut, once)
        val b = copy(bIn, aOut, once)
        // join() blocks until both directions end; close() on the first end unblocks the other
        // read.
        a.join()
        b.join()
    }
}
