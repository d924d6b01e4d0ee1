/*
 * A FilesEvent reporting a conflict on one computer, with event id and time string.
 */
package com.zalvevex.files.contract

data class ConflictCreated(
    @Wire(name = "event_id") val eventId: String,
    @Wire(name = "at") val at: String,
    @Wire(name = "computer_id") val computerId: String,
    @Wire(name = "conflict") val conflict: ConflictInfo,
) : FilesEvent {
    /**
     * Getter with no backing field returns "files.conflict" for every instance.
     */
    override val wireTag: String
        get() = "files.conflict"
}
