/*
 * Holds one inbox-drop event, each property tagged with its wire key; mime and rule_id may be
 * absent and default to null, and task_state uses the InboxDroppedTaskState enum.
 */
package com.zalvevex.files.contract

/**
 * `files.inbox.dropped`: a file dropped into an inbox root, tied to a task.
 */
public data class InboxDropped(
    @Wire("event_id") val eventId: String,
    @Wire("at") val at: String,
    @Wire("computer_id") val computerId: String,
    @Wire("root_id") val rootId: String,
    @Wire("item_id") val itemId: String,
    @Wire("name") val name: String,
    @Wire("size") val size: Long,
    @Wire("mime") val mime: String? = null,
    @Wire("dropped_by") val droppedBy: PrincipalRef,
    @Wire("untrusted") val untrusted: Boolean,
    @Wire("task_id") val taskId: String,
    @Wire("task_state") val taskState: InboxDroppedTaskState,
    @Wire("rule_id") val ruleId: String? = null,
) : FilesEvent {
    /**
     * Declared in the body, not the constructor, so equals, hashCode and copy ignore it.
     */
    override val wireTag: String
        get() = "files.inbox.dropped"
}
