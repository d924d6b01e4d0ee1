package com.zalvevex.files.contract

/** Trash listing response. */
data class TrashListResponse(
    @Wire("root_id") val rootId: String,
    @Wire("entries") val entries: List<TrashEntry>,
    @Wire("next_page_token") val nextPageToken: String? = null,
    @Wire("freshness") val freshness: Freshness,
)
