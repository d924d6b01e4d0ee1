package com.zalvevex.files.contract

/** One failed restore within a bulk restore. */
data class RestoreFailure(
    @Wire(name = "item_id") val itemId: String,
    @Wire(name = "reason") val reason: ErrorCode
)
