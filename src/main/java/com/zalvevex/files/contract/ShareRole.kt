/*
 * Access roles a share can grant, each mapped to its wire string.
 */
package com.zalvevex.files.contract

/**
 * Share role.
 */
enum class ShareRole(
    val wire: String,
) {
    VIEW_DOWNLOAD("view_download"),
    UPLOAD_ONLY("upload_only"),
    EDIT("edit"),
    COMMENT("comment");

    companion object {
        /**
         * Returns null for unrecognized strings.
         */
        fun fromWire(wire: String): ShareRole? = entries.firstOrNull { it.wire == wire }
    }
}
