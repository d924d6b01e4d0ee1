package com.zalvevex.phonelink.core

/**
 * Live state of the phone screen-projection service.
 *
 * `launch` and `projection` are optional; `projection` defaults to absent.
 */
data class ScreenServiceStatus(
    val running: Boolean,
    val state: String,
    val lastError: String?,
    val launch: ShellServerProtocol.LaunchLines?,
    val projection: ProjectionReport? = null,
)
