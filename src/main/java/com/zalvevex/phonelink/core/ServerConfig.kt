package com.zalvevex.phonelink.core

/** Snapshot of the device's server settings and state. */
data class ServerConfig(
    val deviceId: String,
    val deviceName: String,
    val allowRemote: Boolean,
    val port: Int,
    val meshState: String = "stopped",
    val meshHost: String? = null,
    /** State of the screen capture service. */
    val screenState: String = "not_set_up",
)
