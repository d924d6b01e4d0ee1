/*
 * Only link_token is required; passcode and guest_name default to null when omitted.
 */
package com.zalvevex.files.contract

data class GuestRedeemRequest(
    @Wire(name = "link_token") val linkToken: String,
    @Wire(name = "passcode") val passcode: String? = null,
    @Wire(name = "guest_name") val guestName: String? = null,
)
