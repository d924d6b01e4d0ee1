/*
 * Pairs a keepCount with a keepDays value, both as Long.
 */
package com.zalvevex.files.contract

data class VersionPolicy(
    @Wire("keep_count") val keepCount: Long,
    @Wire("keep_days") val keepDays: Long,
)
