/*
 * Holds two required string lists, wire-named have and need.
 */
package com.zalvevex.files.contract

data class HaveNeedResponse(
    @Wire(name = "have") val have: List<String>,
    @Wire(name = "need") val need: List<String>,
)
