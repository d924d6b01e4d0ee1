package com.zalvevex.phonelink.core

/** Thrown by the ADB client when the exchange with the daemon fails. */
class AdbException(message: String, cause: Throwable? = null) : Exception(message, cause)
