/*
 * Lists the upload states and maps each one to its lowercase wire string.
 */
package com.zalvevex.files.contract

enum class UploadState(val wire: String) {
    OPEN("open"),
    COMMITTING("committing"),
    COMMITTED("committed"),
    EXPIRED("expired"),
    FAILED("failed"),
    ;

    companion object {
        /**
         * Matches exactly and case-sensitively; any unknown string yields null instead of
         * throwing.
         */
        fun fromWire(wire: String): UploadState? = entries.firstOrNull { it.wire == wire }
    }
}
