/*
 * Grant for one agent and task: allowed root ids, optional item ids (null by default), tool names,
 * approving principal and an expiry string.
 */
package com.zalvevex.files.contract

data class AgentGrant(
    @Wire(name = "agent_id") val agentId: String,
    @Wire(name = "task_id") val taskId: String,
    @Wire(name = "root_ids") val rootIds: List<String>,
    @Wire(name = "item_ids") val itemIds: List<String>? = null,
    @Wire(name = "tools") val tools: List<String>,
    @Wire(name = "approved_by") val approvedBy: PrincipalRef,
    @Wire(name = "expires_at") val expiresAt: String,
)
