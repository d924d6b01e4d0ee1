/*
 * Maps three sort options to lowercase wire strings.
 */
package com.zalvevex.files.contract

enum class ListQuerySort(val wire: String) {
    NAME("name"),
    MODIFIED("modified"),
    SIZE("size");

    companion object {
        /**
         * The match is exact, so unknown or differently cased strings yield null.
         */
        fun fromWire(wire: String): ListQuerySort? = entries.firstOrNull { it.wire == wire }
    }
}
