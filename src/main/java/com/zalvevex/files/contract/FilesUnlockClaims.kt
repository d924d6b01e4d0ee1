/*
 * Holds a set of unlock claims, with each property mapped to a @Wire name.
 */
package com.zalvevex.files.contract

/**
 * There are no defaults, so every claim must be supplied.
 */
data class FilesUnlockClaims(
    @Wire("v") val v: Long,
    @Wire("typ") val typ: String,
    @Wire("user_id") val userId: String,
    @Wire("device_id") val deviceId: String,
    @Wire("computer_id") val computerId: String,
    @Wire("iat") val iat: Long,
    @Wire("exp") val exp: Long,
    @Wire("kid") val kid: String,
)
