package com.zalvevex.files.contract

/** Summary of a share (role, computer state, wake capability). */
data class ShareSummary(
    @Wire(name = "role") val role: ShareRole,
    @Wire(name = "folder_name") val folderName: String,
    @Wire(name = "owner_display_name") val ownerDisplayName: String,
    @Wire(name = "expires_at") val expiresAt: String? = null,
    @Wire(name = "can_wake") val canWake: Boolean,
    @Wire(name = "computer_state") val computerState: ComputerState,
)
