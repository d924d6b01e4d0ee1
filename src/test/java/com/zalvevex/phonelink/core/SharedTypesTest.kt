/*
 * Checks hex encoding and decoding, X25519 key agreement and the shell server's command parsing,
 * each for a good round trip and for input that must be refused.
 */
package com.zalvevex.phonelink.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SharedTypesTest {
    @Test
    fun hexRoundTripsAndRefusesBadInput() {
        val bytes = byteArrayOf(0, 0x7f, -1, 0x10)
        assertEquals("007fff10", bytes.toHex())
        // Decoding takes upper case while toHex writes lower case, so the round trip also covers
        // case.
        assertArrayEquals(bytes, Hex.decode("007FFF10"))
        // Odd length and a non-hex character both give null rather than throwing.
        assertNull(Hex.decode("abc"))
        assertNull(Hex.decode("zz"))
    }

    @Test
    fun x25519AgreesAndRefusesBadKeys() {
        val a = X25519.generatePrivateKey()
        val b = X25519.generatePrivateKey()
        assertArrayEquals(
            X25519.sharedSecret(a, X25519.publicKey(b)),
            X25519.sharedSecret(b, X25519.publicKey(a)),
        )
        for (bad in listOf(ByteArray(32), ByteArray(31))) {
            try {
                X25519.sharedSecret(a, bad)
                // Reached only if no exception is thrown; the catch takes only
                // IllegalArgumentException, so this AssertionError fails the test.
                throw AssertionError("accepted a bad key")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }
}

class ShellServerProtocolTest {
    @Test
    fun acceptsStreamCommandsAndRejectsOthers() {
        assertEquals(listOf("SCRCPY", "1a", "max_size=800"), ShellServerProtocol.parseCommand("SCRCPY 1a max_size=800").getOrThrow())
        assertEquals(listOf("ATTACH", "1a"), ShellServerProtocol.parseCommand("ATTACH 1a").getOrThrow())
        // Each of these lacks the id, carries an extra word, names another command or is empty,
        // and must fail.
        for (bad in listOf("SCRCPY", "ATTACH", "ATTACH 1a x", "SHELL 1a", "")) {
            assert(ShellServerProtocol.parseCommand(bad).isFailure) { bad }
        }
    }
}
