/*
 * Holds one page of scored hits with an optional next-page token, index state and freshness.
 */
package com.zalvevex.files.contract

data class SearchResponse(
    @Wire(name = "hits") val hits: List<SearchHit>,
    @Wire(name = "next_page_token") val nextPageToken: String? = null,
    @Wire(name = "index_state") val indexState: SearchResponseIndexState,
    @Wire(name = "freshness") val freshness: Freshness,
)
