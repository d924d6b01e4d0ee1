/*
 * Describes one search: query text and mode are required, while root, kind, modification-date,
 * limit and page-token filters default to null.
 */
package com.zalvevex.files.contract

data class SearchRequest(
    @Wire(name = "query") val query: String,
    @Wire(name = "mode") val mode: SearchMode,
    @Wire(name = "root_ids") val rootIds: List<String>? = null,
    @Wire(name = "kind") val kind: ItemKind? = null,
    @Wire(name = "modified_after") val modifiedAfter: String? = null,
    @Wire(name = "limit") val limit: Long? = null,
    @Wire(name = "page_token") val pageToken: String? = null,
)
