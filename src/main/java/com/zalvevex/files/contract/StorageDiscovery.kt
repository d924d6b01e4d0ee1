/*
 * Holds one computer's storage report, with its volumes, a usage count per root key and replica
 * host details, each field tied to a wire name.
 */
package com.zalvevex.files.contract

/**
 * Every field is required here: unlike the snapshot types, none is nullable or has a default.
 */
data class StorageDiscovery(
    @Wire(name = "computer_id") val computerId: String,
    @Wire(name = "reported_at") val reportedAt: String,
    @Wire(name = "volumes") val volumes: List<Volume>,
    @Wire(name = "root_usage") val rootUsage: Map<String, Long>,
    @Wire(name = "replica_host") val replicaHost: ReplicaHostInfo
)
