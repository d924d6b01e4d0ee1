/*
 * Holds the input for deleting one item, where permanent must always be given and baseRev defaults
 * to null.
 */
package com.zalvevex.files.contract

public data class DeleteRequest(
    @Wire(name = "item_id")
    public val itemId: String,
    @Wire(name = "base_rev")
    public val baseRev: String? = null,
    @Wire(name = "permanent")
    public val permanent: Boolean,
)
