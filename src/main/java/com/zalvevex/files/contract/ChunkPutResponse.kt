/*
 * Reply to a chunk put: hash, stored flag, remaining count.
 */
package com.zalvevex.files.contract

data class ChunkPutResponse(
    @Wire(name = "hash") val hash: String,
    @Wire(name = "stored") val stored: Boolean,
    @Wire(name = "remaining") val remaining: Long,
)
