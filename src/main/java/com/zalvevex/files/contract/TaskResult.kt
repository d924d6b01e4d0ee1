/*
 * Carries the event an agent reports after running a task on one input item, with optional result
 * item IDs and error text, tagged as a FilesEvent.
 */
package com.zalvevex.files.contract

/**
 * Agent `TaskResult` event for a task run on an input item.
 */
data class TaskResult(
    @Wire("event_id") val eventId: String,
    @Wire("at") val at: String,
    @Wire("computer_id") val computerId: String,
    @Wire("task_id") val taskId: String,
    @Wire("input_item_id") val inputItemId: String,
    @Wire("status") val status: TaskResultStatus,
    @Wire("result_item_ids") val resultItemIds: List<String>? = null,
    @Wire("agent_id") val agentId: String,
    @Wire("error") val error: String? = null,
) : FilesEvent {
    /**
     * Fixed tag naming this event kind on the wire, the same for every status.
     */
    override val wireTag: String get() = "files.task.result"
}
