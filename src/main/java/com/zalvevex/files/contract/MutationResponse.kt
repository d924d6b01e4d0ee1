/*
 * Result of a change: the item, optional conflict details and a cursor.
 */
package com.zalvevex.files.contract

data class MutationResponse(
  @Wire(name = "item") val item: Item,
  @Wire(name = "conflict") val conflict: ConflictInfo? = null,
  @Wire(name = "cursor") val cursor: String
)
