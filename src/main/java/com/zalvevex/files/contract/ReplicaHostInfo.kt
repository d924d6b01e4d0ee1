package com.zalvevex.files.contract

/** Replica hosting status and capacity of this device. */
public data class ReplicaHostInfo(
    @Wire("enabled") val enabled: Boolean,
    @Wire("capacity_bytes") val capacityBytes: Long,
    @Wire("used_bytes") val usedBytes: Long,
)
