package com.zalvevex.files.contract

/**
 * Request body for creating a replica.
 * @property sourceComputerId The computer ID that owns the source root.
 * @property rootId The source root's ID.
 * @property hostDeviceId Where the replica lives.
 * @property mode How to populate the replica.
 * Allowed values: `full` (full copy), `pinned_only` (only pinned items).
 * @property hostBaseUrl Base URL of the host device.
 */
data class CreateReplicaRequest(
    @Wire(name = "source_computer_id")
    val sourceComputerId: String,
    @Wire(name = "root_id")
    val rootId: String,
    @Wire(name = "host_device_id")
    val hostDeviceId: String,
    @Wire(name = "mode")
    val mode: CreateReplicaRequestMode,
    @Wire(name = "host_base_url")
    val hostBaseUrl: String? = null,
)
