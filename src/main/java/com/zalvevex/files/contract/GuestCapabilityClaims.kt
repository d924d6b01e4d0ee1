/*
 * Carries fourteen claim fields, none nullable or defaulted, so building one needs every value,
 * including the ShareRole and both Boolean flags.
 */
package com.zalvevex.files.contract

/**
 * Wire names are snake_case; v, typ, iat, exp and kid keep their property names unchanged.
 */
data class GuestCapabilityClaims(
    @Wire(name = "v") val v: Long,
    @Wire(name = "typ") val typ: String,
    @Wire(name = "share_id") val shareId: String,
    @Wire(name = "guest_id") val guestId: String,
    @Wire(name = "owner_user_id") val ownerUserId: String,
    @Wire(name = "computer_id") val computerId: String,
    @Wire(name = "root_id") val rootId: String,
    @Wire(name = "item_id") val itemId: String,
    @Wire(name = "role") val role: ShareRole,
    @Wire(name = "guest_wake") val guestWake: Boolean,
    @Wire(name = "passcode_ok") val passcodeOk: Boolean,
    @Wire(name = "iat") val iat: Long,
    @Wire(name = "exp") val exp: Long,
    @Wire(name = "kid") val kid: String,
)
