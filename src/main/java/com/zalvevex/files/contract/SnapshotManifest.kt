package com.zalvevex.files.contract

/**
 * Snapshot manifest written for a computer.
 *
 * [schema] Schema identifier
 * [computer_id] Source computer ID
 * [written_at] Timestamp of snapshot write
 * [encryption] Encryption details
 * [names_encrypted] Whether names are encrypted
 * [roots] Roots covered by the snapshot (optional)
 * [ciphertext] Encrypted payload (optional)
 * [nonce] Nonce (optional)
 * [key_id] Key identifier (optional)
 */
data class SnapshotManifest(
    @Wire(name = "schema") val schema: String,
    @Wire(name = "computer_id") val computerId: String,
    @Wire(name = "written_at") val writtenAt: String,
    @Wire(name = "encryption") val encryption: SnapshotEncryption,
    @Wire(name = "names_encrypted") val namesEncrypted: Boolean,
    @Wire(name = "roots") val roots: List<Root>? = null,
    @Wire(name = "ciphertext") val ciphertext: String? = null,
    @Wire(name = "nonce") val nonce: String? = null,
    @Wire(name = "key_id") val keyId: String? = null
)
