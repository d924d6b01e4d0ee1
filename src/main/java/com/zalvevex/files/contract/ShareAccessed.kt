package com.zalvevex.files.contract

/**
 * A share access was recorded. Tag `files.share.accessed`.
 */
data class ShareAccessed(
    @Wire("event_id") val eventId: String,
    @Wire("at") val at: String,
    @Wire("computer_id") val computerId: String,
    @Wire("access") val access: ShareAccess,
) : FilesEvent {
    /**
     * Constant for every instance, whatever the access action or result.
     */
    override val wireTag: String get() = "files.share.accessed"
}
