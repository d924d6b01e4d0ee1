/*
 * Holds the input for sharing one item under a root with a role, and each property is bound to the
 * snake_case name in its Wire annotation.
 */
package com.zalvevex.files.contract

/**
 * Callers must always pass guestWake, while expiry, passcode and invite emails default to null.
 */
public data class CreateShareRequest(
    @Wire(name = "root_id")
    public val rootId: String,
    @Wire(name = "item_id")
    public val itemId: String,
    @Wire(name = "role")
    public val role: ShareRole,
    @Wire(name = "expires_at")
    public val expiresAt: String? = null,
    @Wire(name = "passcode")
    public val passcode: String? = null,
    @Wire(name = "guest_wake")
    public val guestWake: Boolean,
    @Wire(name = "invite_emails")
    public val inviteEmails: List<String>? = null,
)
