/*
 * Bundles a computer's identifier with its roots and their freshness.
 */
package com.zalvevex.files.contract

data class RootsResponse(
    @Wire(name = "computer_id") val computerId: String,
    @Wire(name = "roots") val roots: List<Root>,
    @Wire(name = "freshness") val freshness: Freshness,
)
