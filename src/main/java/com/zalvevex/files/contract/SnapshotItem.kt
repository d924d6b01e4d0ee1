package com.zalvevex.files.contract

/** One item in a snapshot. */
data class SnapshotItem(
    @Wire(name = "id") val id: String,
    @Wire(name = "parent_id") val parentId: String? = null,
    @Wire(name = "name") val name: String,
    @Wire(name = "kind") val kind: ItemKind,
    @Wire(name = "size") val size: Long,
    @Wire(name = "rev") val rev: String,
    @Wire(name = "modified_at") val modifiedAt: String,
    @Wire(name = "root_link") val rootLink: String? = null,
)
