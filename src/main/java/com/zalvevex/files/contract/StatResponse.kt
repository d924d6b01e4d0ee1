package com.zalvevex.files.contract

/**
 * Response to a stat request.
 *
 * [item] File metadata
 * [freshness] Freshness of the reported data
 */
data class StatResponse(
    @Wire(name = "item") val item: Item,
    @Wire(name = "freshness") val freshness: Freshness
)
