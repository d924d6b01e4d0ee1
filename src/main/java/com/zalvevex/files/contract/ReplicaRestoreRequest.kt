package com.zalvevex.files.contract

/** Request to restore a replica. */
public data class ReplicaRestoreRequest(
    @Wire("replica_id") val replicaId: String,
    @Wire("target_computer_id") val targetComputerId: String,
    @Wire("target_root_id") val targetRootId: String? = null,
    /** Optional subset of item IDs to restore. */
    @Wire("item_ids") val itemIds: List<String>? = null,
)
