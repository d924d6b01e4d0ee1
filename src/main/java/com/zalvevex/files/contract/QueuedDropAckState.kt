/*
 * Acknowledgement outcomes, mirroring QueuedDropState but without QUEUED.
 */
package com.zalvevex.files.contract

enum class QueuedDropAckState(val wire: String) {
  DELIVERED("delivered"),
  REJECTED("rejected");

  companion object {
    /**
     * An unknown wire string gives null.
     */
    fun fromWire(wire: String): QueuedDropAckState? = entries.firstOrNull { it.wire == wire }
  }
}
