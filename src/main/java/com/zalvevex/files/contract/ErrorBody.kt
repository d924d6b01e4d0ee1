package com.zalvevex.files.contract

/**
 * Unified error body returned by the server.
 *
 * ComputerState, WakeHint, current (Item), and missing_chunks are nullable
 * so that only the errors that need them carry them.
 */
data class ErrorBody(
    @Wire("error")
    val error: ErrorCode,
    @Wire("code")
    val code: ErrorCode,
    @Wire("message")
    val message: String,
    @Wire("retry_after_s")
    val retryAfterS: Long? = null,
    @Wire("computer_state")
    val computerState: ComputerState? = null,
    @Wire("wake")
    val wake: WakeHint? = null,
    @Wire("current")
    val current: Item? = null,
    @Wire("missing_chunks")
    val missingChunks: List<String>? = null,
)
