/*
 * Wraps the list of shares carried under the wire field "shares".
 */
package com.zalvevex.files.contract

data class SharesResponse(
    @Wire(name = "shares") val shares: List<Share>,
)
