package com.zalvevex.files.contract

/**
 * Per-root file within a snapshot.
 *
 * [schema] Schema identifier
 * [root_id] Root identifier
 * [cursor] Root cursor
 * [written_at] Timestamp of snapshot write
 * [encryption] Encryption details
 * [names_encrypted] Whether names are encrypted
 * [items] Snapshot items for this root (optional)
 * [ciphertext] Encrypted payload (optional)
 * [nonce] Nonce (optional)
 * [key_id] Key identifier (optional)
 */
data class SnapshotRootFile(
    @Wire(name = "schema") val schema: String,
    @Wire(name = "root_id") val rootId: String,
    @Wire(name = "cursor") val cursor: String,
    @Wire(name = "written_at") val writtenAt: String,
    @Wire(name = "encryption") val encryption: SnapshotEncryption,
    @Wire(name = "names_encrypted") val namesEncrypted: Boolean,
    @Wire(name = "items") val items: List<SnapshotItem>? = null,
    @Wire(name = "ciphertext") val ciphertext: String? = null,
    @Wire(name = "nonce") val nonce: String? = null,
    @Wire(name = "key_id") val keyId: String? = null
)
