/*
 * Lifecycle states of a queued drop, each paired with its wire string.
 */
package com.zalvevex.files.contract

enum class QueuedDropState(val wire: String) {
  QUEUED("queued"),
  DELIVERED("delivered"),
  REJECTED("rejected");

  companion object {
    /**
     * Exact match only; an unknown string gives null.
     */
    fun fromWire(wire: String): QueuedDropState? = entries.firstOrNull { it.wire == wire }
  }
}
