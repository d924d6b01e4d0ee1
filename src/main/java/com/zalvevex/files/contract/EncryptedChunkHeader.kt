/*
 * Holds the header of one encrypted chunk with six required fields, where v and plaintextSize are
 * Long and the other four are strings.
 */
package com.zalvevex.files.contract

public data class EncryptedChunkHeader(
    @Wire(name = "v")
    public val v: Long,
    @Wire(name = "cipher")
    public val cipher: String,
    @Wire(name = "key_id")
    public val keyId: String,
    @Wire(name = "nonce")
    public val nonce: String,
    @Wire(name = "locator")
    public val locator: String,
    @Wire(name = "plaintext_size")
    public val plaintextSize: Long,
)
