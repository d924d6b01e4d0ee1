/*
 * Origins an item can have, each paired with a wire string.
 */
package com.zalvevex.files.contract

enum class ProvenanceSource(val wire: String) {
  USER("user"),
  AGENT("agent"),
  GUEST("guest"),
  IMPORT("import"),
  MEETING("meeting"),
  SCAN("scan"),
  REPLICA_RESTORE("replica_restore");

  companion object {
    /**
     * Looks up by exact, case-sensitive wire string and returns null when nothing matches.
     */
    fun fromWire(wire: String): ProvenanceSource? = entries.firstOrNull { it.wire == wire }
  }
}
