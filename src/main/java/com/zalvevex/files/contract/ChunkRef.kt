package com.zalvevex.files.contract

/** A single chunk: its hash, offset and size. */
data class ChunkRef(
    @Wire(name = "hash") val hash: String,
    @Wire(name = "offset") val offset: Long,
    @Wire(name = "size") val size: Long,
)
