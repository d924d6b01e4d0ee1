package com.zalvevex.files.contract

/** Chunker parameters. */
data class ChunkerParams(
    @Wire(name = "algo") val algo: String,
    @Wire(name = "hash") val hash: String,
    @Wire(name = "min_bytes") val minBytes: Long,
    @Wire(name = "avg_bytes") val avgBytes: Long,
    @Wire(name = "max_bytes") val maxBytes: Long,
)
