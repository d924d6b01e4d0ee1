package com.zalvevex.files.contract

/** A top-level Files space. */
data class Root(
    @Wire(name = "id") val id: String,
    @Wire(name = "kind") val kind: RootKind,
    @Wire(name = "name") val name: String,
    @Wire(name = "path_hint") val pathHint: String? = null,
    @Wire(name = "policy") val policy: RootPolicy,
    @Wire(name = "root_item_id") val rootItemId: String,
    @Wire(name = "parent_root_id") val parentRootId: String? = null,
    @Wire(name = "cursor") val cursor: String,
    @Wire(name = "usage_bytes") val usageBytes: Long? = null,
    @Wire(name = "provider_ready") val providerReady: Boolean
)
