/*
 * Request body carrying a list of chunk references under the wire name chunks.
 */
package com.zalvevex.files.contract

data class UploadChunksAppend(
    @Wire("chunks") val chunks: List<ChunkRef>,
)
