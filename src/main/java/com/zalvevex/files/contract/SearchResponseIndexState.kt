/*
 * Index states a search response can report, each with its wire string.
 */
package com.zalvevex.files.contract

enum class SearchResponseIndexState(val wire: String) {
    READY("ready"), BUILDING("building"), NAMES_ONLY("names_only");
    companion object {
        /**
         * Scans the constants in order and returns null when none matches.
         */
        fun fromWire(wire: String): SearchResponseIndexState? = SearchResponseIndexState.values().firstOrNull { it.wire == wire }
    }
}
