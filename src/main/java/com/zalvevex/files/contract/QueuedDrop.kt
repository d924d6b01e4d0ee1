/*
 * Describes one file a guest dropped into a share, with its size, content hash, storage key,
 * receipt time and current state.
 */
package com.zalvevex.files.contract

data class QueuedDrop(
  @Wire(name = "drop_id") val dropId: String,
  @Wire(name = "share_id") val shareId: String,
  @Wire(name = "guest_id") val guestId: String,
  @Wire(name = "name") val name: String,
  @Wire(name = "size") val size: Long,
  @Wire(name = "content_hash") val contentHash: String,
  @Wire(name = "r2_key") val r2Key: String,
  @Wire(name = "received_at") val receivedAt: String,
  @Wire(name = "state") val state: QueuedDropState,
)
