/*
 * Holds placement options for one computer and root, along with the number of bytes needed.
 */
package com.zalvevex.files.contract

data class PlacementResponse(
  @Wire(name = "computer_id") val computerId: String,
  @Wire(name = "root_id") val rootId: String,
  @Wire(name = "needed_bytes") val neededBytes: Long,
  @Wire(name = "options") val options: List<PlacementOption>,
)
