/*
 * Describes the caller: a principal, a computer id, a list of RootGrant and a freshness value.
 */
package com.zalvevex.files.contract

data class WhoAmIResponse(
    @Wire(name = "principal") val principal: PrincipalRef,
    @Wire(name = "computer_id") val computerId: String,
    @Wire(name = "grants") val grants: List<RootGrant>,
    @Wire(name = "freshness") val freshness: Freshness,
)
