/*
 * Checks Blake3 against fixed hex digests for empty input and for "abc". It also checks that
 * feeding "a" and then "bc" through update() gives the same digest as hashing "abc" in one call.
 */
package com.zalvevex.app

import com.zalvevex.app.files.Blake3
import org.junit.Assert.assertEquals
import org.junit.Test

class Blake3Test {
    @Test
    fun matchesKnownVectors() {
        assertEquals("af1349b9f5f9a1a6a0404dea36dcc9499bcb25c9adc112b7cc9a93cae41f3262", Blake3.hashHex(ByteArray(0)))
        assertEquals(Blake3.hashHex("abc".toByteArray()), Blake3().update("a".toByteArray()).update("bc".toByteArray()).finalizeHex())
        assertEquals("6437b3ac38465133ffb63b75273a8db548c558465d79db03fd359c6cd5bd9d85", Blake3.hashHex("abc".toByteArray()))
    }
}
