/*
 * Lists the job kinds, each paired with its snake_case wire string.
 */
package com.zalvevex.files.contract

enum class JobRefKind(val wire: String) {
    COPY("copy"),
    MOVE("move"),
    REPLICA_SYNC("replica_sync"),
    REPLICA_RESTORE("replica_restore"),
    MODEL_TRANSFER("model_transfer");

    companion object {
        /**
         * Scans entries in declaration order for an exact, case-sensitive match, so "Copy" or
         * "replica-sync" yields null.
         */
        fun fromWire(wire: String): JobRefKind? =
            entries.firstOrNull { it.wire == wire }
    }
}
