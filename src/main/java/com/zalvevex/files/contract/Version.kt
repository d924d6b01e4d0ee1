/*
 * Immutable record of one version; label is the only optional property and defaults to null when
 * omitted.
 */
package com.zalvevex.files.contract

data class Version(
    @Wire("version_id") val versionId: String,
    @Wire("rev") val rev: String,
    @Wire("size") val size: Long,
    @Wire("content_hash") val contentHash: String,
    @Wire("created_at") val createdAt: String,
    @Wire("created_by") val createdBy: PrincipalRef,
    @Wire("label") val label: String? = null,
)
