/*
 * Lists the conflict policies, each paired with its wire string.
 */
package com.zalvevex.files.contract

enum class OnConflict(val wire: String) {
  FAIL("fail"),
  KEEP_BOTH("keep_both"),
  REPLACE("replace"),
  ;

  companion object {
    /**
     * Matching is exact and case-sensitive, and an unknown string returns null instead of
     * throwing.
     */
    fun fromWire(wire: String): OnConflict? = values().firstOrNull { it.wire == wire }
  }
}
