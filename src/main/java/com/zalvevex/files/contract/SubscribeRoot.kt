package com.zalvevex.files.contract

/** One root and its continuation cursor for a subscription. */
data class SubscribeRoot(
    @Wire("root_id") val rootId: String,
    @Wire("cursor") val cursor: String,
)
