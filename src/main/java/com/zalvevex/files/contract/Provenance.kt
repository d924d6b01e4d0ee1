/*
 * Records where an item came from and whether it was AI-generated; the agent, task and input ids
 * default to null.
 */
package com.zalvevex.files.contract

data class Provenance(
  @Wire(name = "source") val source: ProvenanceSource,
  @Wire(name = "ai_generated") val aiGenerated: Boolean,
  @Wire(name = "agent_id") val agentId: String? = null,
  @Wire(name = "task_id") val taskId: String? = null,
  @Wire(name = "input_item_ids") val inputItemIds: List<String>? = null,
)
