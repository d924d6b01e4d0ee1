package com.zalvevex.phonelink.core

/**
 * Relay error carrying a response status.
 *
 * 401/404 are **fatal**.
 */
class RelayFailure(val status: Int, message: String) : Exception(message) {
    /** True for status 401 or 404. */
    val isFatal: Boolean get() = status == 401 || status == 404
}
