/*
 * Immutable description of a volume with byte counts and flags; encrypted is nullable and defaults
 * to null.
 */
package com.zalvevex.files.contract

data class Volume(
    @Wire("volume_id") val volumeId: String,
    @Wire("label") val label: String,
    @Wire("kind") val kind: VolumeKind,
    @Wire("total_bytes") val totalBytes: Long,
    @Wire("free_bytes") val freeBytes: Long,
    @Wire("removable") val removable: Boolean,
    @Wire("encrypted") val encrypted: Boolean? = null,
)
