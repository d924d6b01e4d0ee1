/*
 * Pairs an item id with its pinned_on list, which may be empty.
 */
package com.zalvevex.files.contract

data class PinResponse(
    @Wire(name = "item_id") val itemId: String,
    @Wire(name = "pinned_on") val pinnedOn: List<String>,
)
