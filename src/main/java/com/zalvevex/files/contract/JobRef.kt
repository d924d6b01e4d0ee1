/*
 * Holds a snapshot of one job's kind, state, byte progress and optional error, each property
 * tagged with a @Wire name.
 */
package com.zalvevex.files.contract

data class JobRef(
    @Wire("job_id") val jobId: String,
    @Wire("kind") val kind: JobRefKind,
    @Wire("state") val state: JobRefState,
    @Wire("done_bytes") val doneBytes: Long,
    @Wire("total_bytes") val totalBytes: Long,
    @Wire("error") val error: ErrorCode? = null,
)
