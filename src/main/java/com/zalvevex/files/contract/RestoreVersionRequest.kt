package com.zalvevex.files.contract

/** Restore a file to a historical version. */
data class RestoreVersionRequest(
    @Wire(name = "version_id") val versionId: String,
    @Wire(name = "base_rev") val baseRev: String
)
