package com.zalvevex.files.contract

/** A share object. */
data class Share(
    @Wire("share_id") val shareId: String,
    @Wire("computer_id") val computerId: String,
    @Wire("root_id") val rootId: String,
    @Wire("item_id") val itemId: String,
    @Wire("role") val role: ShareRole,
    @Wire("link_url") val linkUrl: String,
    @Wire("created_at") val createdAt: String,
    @Wire("created_by") val createdBy: PrincipalRef,
    @Wire("expires_at") val expiresAt: String? = null,
    @Wire("passcode_required") val passcodeRequired: Boolean,
    @Wire("guest_wake") val guestWake: Boolean,
    @Wire("revoked_at") val revokedAt: String? = null,
    @Wire("guest_count") val guestCount: Long,
)
