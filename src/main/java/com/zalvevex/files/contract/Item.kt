/*
 * Describes one file or folder entry as an immutable data class, pairing each property through
 * @Wire with a snake_case name; kind is an ItemKind, while parent, hash, mime, tags, provenance
 * and similar fields may be null.
 */
package com.zalvevex.files.contract

/**
 * Only properties with a null default may be left out when constructing; generated equality
 * compares every field, rev and metaVersion included.
 */
data class Item(
    @Wire("id") val id: String,
    @Wire("root_id") val rootId: String,
    @Wire("parent_id") val parentId: String? = null,
    @Wire("name") val name: String,
    @Wire("kind") val kind: ItemKind,
    @Wire("size") val size: Long,
    @Wire("rev") val rev: String,
    @Wire("meta_version") val metaVersion: Long,
    @Wire("content_hash") val contentHash: String? = null,
    @Wire("mime") val mime: String? = null,
    @Wire("created_at") val createdAt: String,
    @Wire("modified_at") val modifiedAt: String,
    @Wire("modified_by") val modifiedBy: PrincipalRef? = null,
    @Wire("root_link") val rootLink: String? = null,
    @Wire("pinned_on") val pinnedOn: List<String>? = null,
    @Wire("tags") val tags: List<String>? = null,
    @Wire("provenance") val provenance: Provenance? = null,
    @Wire("has_thumbnail") val hasThumbnail: Boolean? = null,
    @Wire("permissions") val permissions: Permissions,
)
