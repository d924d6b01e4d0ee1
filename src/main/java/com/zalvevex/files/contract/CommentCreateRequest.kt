/*
 * Request body naming the item and the text of a new comment.
 */
package com.zalvevex.files.contract

data class CommentCreateRequest(
    @Wire(name = "item_id") val itemId: String,
    @Wire(name = "body") val body: String,
)
