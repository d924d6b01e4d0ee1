package com.zalvevex.phonelink.core

/** Function form of [ByteArray.toHex], as the link core calls it. */
fun toHex(bytes: ByteArray): String = bytes.toHex()
