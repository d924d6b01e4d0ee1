/*
 * Maps each item kind to its lowercase wire string.
 */
package com.zalvevex.files.contract

enum class ItemKind(val wire: String) {
    FILE("file"),
    FOLDER("folder");

    companion object {
        /**
         * Exact, case-sensitive match; unknown strings give null.
         */
        fun fromWire(wire: String): ItemKind? =
            entries.firstOrNull { it.wire == wire }
    }
}
