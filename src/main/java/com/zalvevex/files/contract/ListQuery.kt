/*
 * Only parent_id is required; page_token, limit and sort default to null, so callers may omit
 * them.
 */
package com.zalvevex.files.contract

data class ListQuery(
    @Wire(name = "parent_id")
    val parentId: String,
    @Wire(name = "page_token")
    val pageToken: String? = null,
    @Wire(name = "limit")
    val limit: Long? = null,
    @Wire(name = "sort")
    val sort: ListQuerySort? = null,
)
