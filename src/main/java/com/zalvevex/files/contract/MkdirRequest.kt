/*
 * Requests a new entry by name under a parent, with a conflict policy.
 */
package com.zalvevex.files.contract

data class MkdirRequest(
  @Wire(name = "parent_id") val parentId: String,
  @Wire(name = "name") val name: String,
  @Wire(name = "on_conflict") val onConflict: OnConflict
)
