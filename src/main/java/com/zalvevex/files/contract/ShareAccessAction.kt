/*
 * Enumerates share-access actions, each paired with its wire string.
 */
package com.zalvevex.files.contract

/** Action recorded in a share-access event. */
enum class ShareAccessAction(
    val wire: String,
) {
    REDEEM("redeem"),
    LIST("list"),
    DOWNLOAD("download"),
    UPLOAD("upload"),
    COMMENT("comment"),
    WAKE("wake");

    companion object {
        /**
         * Case-sensitive linear scan; unknown strings return null, not an exception.
         */
        fun fromWire(wire: String): ShareAccessAction? = entries.firstOrNull { it.wire == wire }
    }
}
