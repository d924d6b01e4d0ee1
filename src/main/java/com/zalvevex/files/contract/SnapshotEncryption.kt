/*
 * Maps each snapshot encryption mode to its wire string and back.
 */
package com.zalvevex.files.contract

/** Snapshot encryption mode. */
enum class SnapshotEncryption(val wire: String) {
    NONE("none"),
    FILES_KEY_V1("files_key_v1");

    companion object {
        /**
         * Exact, case-sensitive match; unknown strings yield null.
         */
        fun fromWire(wire: String): SnapshotEncryption? = values().firstOrNull { it.wire == wire }
    }
}
