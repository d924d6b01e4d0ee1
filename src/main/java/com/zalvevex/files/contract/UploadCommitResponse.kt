/*
 * Commit result: the item, a cursor string, and an optional conflict that defaults to null.
 */
package com.zalvevex.files.contract

data class UploadCommitResponse(
    @Wire("item") val item: Item,
    @Wire("conflict") val conflict: ConflictInfo? = null,
    @Wire("cursor") val cursor: String,
)
