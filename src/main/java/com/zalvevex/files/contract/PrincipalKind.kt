/*
 * Principal kinds, each paired with its wire string.
 */
package com.zalvevex.files.contract

enum class PrincipalKind(val wire: String) {
  OWNER("owner"),
  OWN_DEVICE("own_device"),
  GUEST("guest"),
  AGENT("agent");

  companion object {
    /**
     * Exact, case-sensitive match; an unknown string gives null.
     */
    fun fromWire(wire: String): PrincipalKind? = entries.firstOrNull { it.wire == wire }
  }
}
