package com.zalvevex.files.contract

/** Result of a replica restore. */
public data class ReplicaRestoreReport(
    @Wire("replica_id") val replicaId: String,
    @Wire("files_restored") val filesRestored: Long,
    @Wire("bytes") val bytes: Long,
    @Wire("chunks_verified") val chunksVerified: Long,
    @Wire("chunks_failed") val chunksFailed: Long,
    @Wire("failures") val failures: List<RestoreFailure>,
    @Wire("verified") val verified: Boolean,
)
