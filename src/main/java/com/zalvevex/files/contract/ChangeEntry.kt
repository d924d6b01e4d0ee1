/*
 * One change record, numbered by seq: its operation, affected item id, an optional Item and old
 * parent id, timestamp and acting principal.
 */
package com.zalvevex.files.contract

data class ChangeEntry(
    @Wire(name = "seq") val seq: Long,
    @Wire(name = "op") val op: ChangeOp,
    @Wire(name = "item_id") val itemId: String,
    @Wire(name = "item") val item: Item? = null,
    @Wire(name = "old_parent_id") val oldParentId: String? = null,
    @Wire(name = "at") val at: String,
    @Wire(name = "by") val by: PrincipalRef,
)
