package com.zalvevex.files.contract

/**
 * Request body for copying an item.
 * @property itemId The source item id.
 * @property destParentId The ID of the destination parent folder.
 * @property destComputerId Optional target computer for a cross-computer copy.
 * @property destBaseUrl Optional target host base URL for a cross-computer copy.
 * @property deleteSource If true, delete the source after copying.
 * @property newName Optional override for the name at the destination.
 * @property onConflict Action to take when the destination conflicts.
 */
data class CopyRequest(
    @Wire(name = "item_id")
    val itemId: String,
    @Wire(name = "dest_parent_id")
    val destParentId: String,
    @Wire(name = "dest_computer_id")
    val destComputerId: String? = null,
    @Wire(name = "dest_base_url")
    val destBaseUrl: String? = null,
    @Wire(name = "delete_source")
    val deleteSource: Boolean? = null,
    @Wire(name = "new_name")
    val newName: String? = null,
    @Wire(name = "on_conflict")
    val onConflict: OnConflict,
)
