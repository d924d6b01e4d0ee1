package com.zalvevex.phonelink.core

/**
 * Identifiers and app key of a registered phone.
 */
data class Registration(
    val phoneId: String,
    val runtimeDeviceId: String,
    val appPhoneKey: String,
    val name: String,
)
