/*
 * Search modes, each tied to the string used on the wire.
 */
package com.zalvevex.files.contract

enum class SearchMode(val wire: String) {
    NAME("name"), FULL_TEXT("full_text"), SEMANTIC("semantic");
    companion object {
        /**
         * Exact, case-sensitive match: "NAME" returns null, only "name" matches.
         */
        fun fromWire(wire: String): SearchMode? = SearchMode.values().firstOrNull { it.wire == wire }
    }
}
