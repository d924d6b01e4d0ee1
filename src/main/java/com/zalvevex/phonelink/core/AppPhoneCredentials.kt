/*
 * Holds an app-only phone identity; serial is the phone id behind "app:", and sessionKey is null
 * unless the hex decodes to exactly 32 bytes.
 */
package com.zalvevex.phonelink.core

/** An app-only phone identity. */
data class AppPhoneCredentials(
    val phoneId: String,
    val name: String,
    val runtimeDeviceId: String,
    val appPhoneKey: String,
    val sessionKeyHex: String,
    val cloudBaseUrl: String,
) {
    val serial: String get() = "app:$phoneId"
    val sessionKey: ByteArray? get() = Hex.decode(sessionKeyHex)?.takeIf { it.size == 32 }
}
