/*
 * Holds one file-change event as an immutable data class whose properties each carry a @Wire name.
 */
package com.zalvevex.files.contract

data class FilesChanged(
    @Wire("event_id") val eventId: String,
    @Wire("at") val at: String,
    @Wire("computer_id") val computerId: String,
    @Wire("root_id") val rootId: String,
    @Wire("item_id") val itemId: String,
    @Wire("op") val op: ChangeOp,
    @Wire("rev") val rev: String? = null,
    @Wire("by") val by: PrincipalRef,
) : FilesEvent {
    /**
     * This getter is fixed, so every FilesChanged reports "files.changed" as its tag.
     */
    override val wireTag: String
        get() = "files.changed"
}
