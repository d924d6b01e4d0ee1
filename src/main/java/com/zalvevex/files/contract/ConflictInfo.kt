package com.zalvevex.files.contract

/**
 * Details of a conflict on an item.
 * @property kind Conflict kind.
 * @property originalItemId The id of the item that was attempted on.
 * @property baseRev The rev the client believed it had.
 * @property currentRev The server's current rev.
 * @property conflictItem The conflict sibling item.
 * @property conflictName The name of the conflict sibling.
 */
data class ConflictInfo(
    @Wire(name = "kind")
    val kind: String,
    @Wire(name = "original_item_id")
    val originalItemId: String,
    @Wire(name = "base_rev")
    val baseRev: String,
    @Wire(name = "current_rev")
    val currentRev: String,
    @Wire(name = "conflict_item")
    val conflictItem: Item,
    @Wire(name = "conflict_name")
    val conflictName: String,
)
