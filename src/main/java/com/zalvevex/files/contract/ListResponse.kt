/*
 * Carries one listing page: a root id, the parent item, its items, an optional next-page token, a
 * cursor and freshness.
 */
package com.zalvevex.files.contract

data class ListResponse(
  @Wire(name = "root_id") val rootId: String,
  @Wire(name = "parent") val parent: Item,
  @Wire(name = "items") val items: List<Item>,
  @Wire(name = "next_page_token") val nextPageToken: String? = null,
  @Wire(name = "cursor") val cursor: String,
  @Wire(name = "freshness") val freshness: Freshness
)
