package com.zalvevex.files.contract

/** Metadata record for a replica on the host. */
public data class Replica(
    @Wire("replica_id") val replicaId: String,
    @Wire("source_computer_id") val sourceComputerId: String,
    @Wire("root_id") val rootId: String,
    @Wire("host_device_id") val hostDeviceId: String,
    @Wire("mode") val mode: ReplicaMode,
    @Wire("state") val state: ReplicaState,
    @Wire("last_cursor") val lastCursor: String? = null,
    @Wire("last_synced_at") val lastSyncedAt: String? = null,
    @Wire("stored_bytes") val storedBytes: Long,
    @Wire("key_id") val keyId: String,
)
