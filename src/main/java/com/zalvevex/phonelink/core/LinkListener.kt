/*
 * Every callback has an empty default body, so implementers override only the events they need.
 */
package com.zalvevex.phonelink.core

/** Facade lifecycle callbacks. */
interface LinkListener {
    fun onPaired(credentials: AppPhoneCredentials) {}
    fun onPairCode(code: String) {}
    fun onPairFailed(reason: PairFailure, message: String) {}
    fun onControlConnected(connected: Boolean) {}
    fun onUnpaired() {}
}
