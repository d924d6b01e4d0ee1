package com.zalvevex.files.contract

/** Wrapper for the queued drops list response. */
public data class QueuedDropsResponse(@Wire("drops") val drops: List<QueuedDrop>)
