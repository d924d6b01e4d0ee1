/*
 * Acknowledges a queued drop as delivered or rejected; the item id and reason are optional.
 */
package com.zalvevex.files.contract

data class QueuedDropAck(
  @Wire(name = "state") val state: QueuedDropAckState,
  @Wire(name = "item_id") val itemId: String? = null,
  @Wire(name = "reason") val reason: String? = null,
)
