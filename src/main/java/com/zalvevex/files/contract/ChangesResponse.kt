/*
 * Carries one page of changes under a root, with a cursor string and has_more and reset_required
 * flags, each field bound to its wire name.
 */
package com.zalvevex.files.contract

data class ChangesResponse(
    @Wire(name = "root_id") val rootId: String,
    @Wire(name = "changes") val changes: List<ChangeEntry>,
    @Wire(name = "cursor") val cursor: String,
    @Wire(name = "has_more") val hasMore: Boolean,
    @Wire(name = "reset_required") val resetRequired: Boolean,
    @Wire(name = "freshness") val freshness: Freshness,
)
