package com.zalvevex.files.contract

/** One trash entry. */
data class TrashEntry(
    @Wire("trash_id") val trashId: String,
    @Wire("item") val item: Item,
    @Wire("original_parent_id") val originalParentId: String,
    @Wire("trashed_at") val trashedAt: String,
    @Wire("trashed_by") val trashedBy: PrincipalRef,
    @Wire("purge_at") val purgeAt: String,
)
