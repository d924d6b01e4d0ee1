/*
 * Identifies a principal by kind and id; the display name defaults to null.
 */
package com.zalvevex.files.contract

data class PrincipalRef(
  @Wire(name = "kind") val kind: PrincipalKind,
  @Wire(name = "id") val id: String,
  @Wire(name = "display_name") val displayName: String? = null,
)
