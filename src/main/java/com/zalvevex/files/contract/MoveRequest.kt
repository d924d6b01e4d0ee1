/*
 * Requests a change to an item's parent or name, tied to a base revision and a conflict policy.
 */
package com.zalvevex.files.contract

data class MoveRequest(
  @Wire(name = "item_id") val itemId: String,
  @Wire(name = "base_rev") val baseRev: String,
  @Wire(name = "new_parent_id") val newParentId: String? = null,
  @Wire(name = "new_name") val newName: String? = null,
  @Wire(name = "on_conflict") val onConflict: OnConflict
)
