package com.zalvevex.files.contract

/** Root policy flags. */
data class RootPolicy(
    @Wire(name = "read") val read: Boolean,
    @Wire(name = "write") val write: Boolean,
    @Wire(name = "shareable") val shareable: Boolean,
    @Wire(name = "agent_process") val agentProcess: Boolean,
    @Wire(name = "protected") val protected: Boolean,
    @Wire(name = "offline") val offline: Boolean,
    @Wire(name = "replica") val replica: Boolean,
    @Wire(name = "versions") val versions: VersionPolicy,
    @Wire(name = "trash_days") val trashDays: Long
)
