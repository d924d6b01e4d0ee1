/*
 * Query for changes from a cursor; limit and wait_s default to null.
 */
package com.zalvevex.files.contract

data class ChangesQuery(
    @Wire(name = "cursor") val cursor: String,
    @Wire(name = "limit") val limit: Long? = null,
    @Wire(name = "wait_s") val waitS: Long? = null,
)
