/*
 * Change operations, each paired with the string used on the wire.
 */
package com.zalvevex.files.contract

enum class ChangeOp(val wire: String) {
    CREATED("created"),
    MODIFIED("modified"),
    MOVED("moved"),
    RENAMED("renamed"),
    DELETED("deleted"),
    TRASHED("trashed"),
    RESTORED("restored"),
    META("meta");

    companion object {
        /**
         * Exact, case-sensitive match over entries; an unknown or differently cased string returns
         * null rather than throwing.
         */
        fun fromWire(wire: String): ChangeOp? = entries.find { it.wire == wire }
    }
}
