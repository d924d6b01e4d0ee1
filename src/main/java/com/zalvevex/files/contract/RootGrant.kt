package com.zalvevex.files.contract

/** A scoped capability on a root. */
data class RootGrant(
    @Wire(name = "root_id") val rootId: String,
    @Wire(name = "permissions") val permissions: Permissions,
    @Wire(name = "item_scope") val itemScope: String? = null
)
