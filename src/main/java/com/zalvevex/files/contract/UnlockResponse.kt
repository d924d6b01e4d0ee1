/*
 * Unlock result: a token and its expiry, both kept as plain strings.
 */
package com.zalvevex.files.contract

data class UnlockResponse(
    @Wire("token") val token: String,
    @Wire("expires_at") val expiresAt: String,
)
