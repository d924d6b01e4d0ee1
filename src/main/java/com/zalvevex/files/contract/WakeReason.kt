/*
 * Lists wake-request reasons with snake_case wire strings; fromWire returns null unless a string
 * matches one exactly.
 */
package com.zalvevex.files.contract

enum class WakeReason(val wire: String) {
    OPEN_FILE("open_file"),
    UPLOAD("upload"),
    SEARCH_CONTENT("search_content"),
    SYNC("sync"),
    REPLICA_RESTORE("replica_restore"),
    SHARE_ACCESS("share_access");

    companion object {
        fun fromWire(wire: String): WakeReason? = entries.firstOrNull { it.wire == wire }
    }
}
