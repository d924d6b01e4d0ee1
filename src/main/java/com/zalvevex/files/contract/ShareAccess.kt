package com.zalvevex.files.contract

/** [ShareAccessed] payload: a record of one access to a share. */
data class ShareAccess(
    @Wire("share_id") val shareId: String,
    @Wire("guest_id") val guestId: String,
    @Wire("action") val action: ShareAccessAction,
    @Wire("item_id") val itemId: String? = null,
    @Wire("result") val result: ShareAccessResult,
    @Wire("error") val error: ErrorCode? = null,
    @Wire("at") val at: String,
)
