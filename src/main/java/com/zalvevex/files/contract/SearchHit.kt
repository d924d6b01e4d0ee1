/*
 * Pairs a matched item with its score and an optional snippet.
 */
package com.zalvevex.files.contract

data class SearchHit(
    @Wire(name = "item") val item: Item,
    @Wire(name = "score") val score: Double,
    @Wire(name = "snippet") val snippet: String? = null,
)
