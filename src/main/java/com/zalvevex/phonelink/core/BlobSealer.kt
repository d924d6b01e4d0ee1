package com.zalvevex.phonelink.core

/** Seals secrets at rest with a key the store itself cannot read (the Android Keystore on a phone). */
interface BlobSealer {
    fun seal(plain: ByteArray): ByteArray

    /** Throws when [sealed] was not made by this sealer or was changed. */
    fun open(sealed: ByteArray): ByteArray
}
