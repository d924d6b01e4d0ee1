/*
 * Wraps a single list of hash strings under the hashes wire name.
 */
package com.zalvevex.files.contract

data class HaveNeedRequest(
    @Wire(name = "hashes") val hashes: List<String>,
)
