package com.zalvevex.files.contract

/**
 * `changes` — a batch of changes for a root, plus the resumable cursor.
 */
data class FeedChanges(
    @Wire("root_id")
    val rootId: String,
    @Wire("changes")
    val changes: List<ChangeEntry>,
    @Wire("cursor")
    val cursor: String,
) : FeedMessage {
    /**
     * Fixed tag; it must differ from every other FeedMessage kind's tag.
     */
    override val wireTag: String get() = "changes"
}
