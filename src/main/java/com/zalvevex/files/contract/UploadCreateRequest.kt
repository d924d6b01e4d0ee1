/*
 * Describes an upload to create: where it goes (root, parent, name), its size and content hash,
 * its chunking parameters and chunk references, and how to treat a conflict.
 */
package com.zalvevex.files.contract

data class UploadCreateRequest(
    @Wire("root_id") val rootId: String,
    @Wire("parent_id") val parentId: String,
    @Wire("name") val name: String,
    @Wire("item_id") val itemId: String? = null,
    @Wire("base_rev") val baseRev: String? = null,
    @Wire("size") val size: Long,
    @Wire("content_hash") val contentHash: String,
    @Wire("chunker") val chunker: ChunkerParams,
    @Wire("chunks") val chunks: List<ChunkRef>,
    @Wire("total_chunks") val totalChunks: Long,
    @Wire("on_conflict") val onConflict: OnConflict,
    @Wire("modified_at") val modifiedAt: String? = null,
    @Wire("device_name") val deviceName: String? = null,
    @Wire("utc_offset_minutes") val utcOffsetMinutes: Long? = null,
)
