package com.zalvevex.files.contract

/**
 * Client subscription request for roots.
 *
 * [type] Message type
 * [roots] Roots to subscribe to
 */
data class SubscribeMessage(
    @Wire(name = "type") val type: String,
    @Wire(name = "roots") val roots: List<SubscribeRoot>
)
