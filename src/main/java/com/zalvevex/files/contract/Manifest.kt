/*
 * Holds one item's revision, size, content hash, chunker parameters and a list of chunk
 * references.
 */
package com.zalvevex.files.contract

data class Manifest(
  @Wire(name = "item_id") val itemId: String,
  @Wire(name = "rev") val rev: String,
  @Wire(name = "size") val size: Long,
  @Wire(name = "content_hash") val contentHash: String,
  @Wire(name = "chunker") val chunker: ChunkerParams,
  @Wire(name = "chunks") val chunks: List<ChunkRef>,
  @Wire(name = "next_page_token") val nextPageToken: String? = null
)
