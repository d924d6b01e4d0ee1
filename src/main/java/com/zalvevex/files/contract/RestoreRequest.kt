package com.zalvevex.files.contract

/** Restore a trashed item. */
data class RestoreRequest(
    @Wire(name = "trash_id") val trashId: String,
    @Wire(name = "on_conflict") val onConflict: OnConflict
)
