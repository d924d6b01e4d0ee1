/*
 * Holds a delete result whose cursor is always present, while trashed may be null.
 */
package com.zalvevex.files.contract

public data class DeleteResponse(
    @Wire(name = "trashed")
    public val trashed: TrashEntry? = null,
    @Wire(name = "cursor")
    public val cursor: String,
)
