package com.zalvevex.files.contract

/**
 * Response for copying an item.
 * @property item The resulting destination item.
 * @property job The job that performs the copy, if any.
 */
data class CopyResponse(
    @Wire(name = "item")
    val item: Item? = null,
    @Wire(name = "job")
    val job: JobRef? = null,
    @Wire(name = "cursor")
    val cursor: String? = null,
)
