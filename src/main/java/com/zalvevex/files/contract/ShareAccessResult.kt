/*
 * Share-access outcome paired with its wire string.
 */
package com.zalvevex.files.contract

enum class ShareAccessResult(
    val wire: String,
) {
    ALLOWED("allowed"),
    DENIED("denied");

    companion object {
        /**
         * Exact match only; unknown strings yield null.
         */
        fun fromWire(wire: String): ShareAccessResult? = entries.firstOrNull { it.wire == wire }
    }
}
