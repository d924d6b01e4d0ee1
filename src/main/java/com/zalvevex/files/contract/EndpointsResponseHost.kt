package com.zalvevex.files.contract

/**
 * Where this computer lives.
 */
public enum class EndpointsResponseHost(
  public val wire: String,
) {
  OWN_DEVICE("own_device"),
  CLOUD_COMPUTER("cloud_computer"),
  ;

  /**
   * Exact, case-sensitive match on wire; values() allocates a new array on each call.
   */
  public companion object {
    /** Returns null for an unknown wire value. */
    public fun fromWire(wire: String): EndpointsResponseHost? =
        values().firstOrNull { it.wire == wire }
  }
}
