package com.zalvevex.files.contract

// ─── Comments ────────────────────────────────────────────────────────────────

data class Comment(
    @Wire(name = "comment_id") val commentId: String,
    @Wire(name = "item_id") val itemId: String,
    @Wire(name = "author") val author: PrincipalRef,
    @Wire(name = "body") val body: String,
    @Wire(name = "created_at") val createdAt: String,
)
