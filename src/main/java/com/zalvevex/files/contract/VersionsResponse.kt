/*
 * Bundles an item id, a Version list and Freshness.
 */
package com.zalvevex.files.contract

data class VersionsResponse(
    @Wire("item_id") val itemId: String,
    @Wire("versions") val versions: List<Version>,
    @Wire("freshness") val freshness: Freshness,
)
