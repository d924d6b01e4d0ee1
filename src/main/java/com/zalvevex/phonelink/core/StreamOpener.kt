package com.zalvevex.phonelink.core

import java.net.Socket

/** Opens a backend stream for a validated command; throws with a readable message when it cannot. */
fun interface StreamOpener {
    fun open(command: String): Socket
}
