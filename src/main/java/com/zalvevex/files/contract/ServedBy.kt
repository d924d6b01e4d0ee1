/*
 * Sources a response can be served from, each with its wire string.
 */
package com.zalvevex.files.contract

enum class ServedBy(val wire: String) {
    LIVE("live"), SNAPSHOT("snapshot"), REPLICA("replica"), CACHE("cache");
    companion object {
        /**
         * Unknown or differently cased strings yield null rather than throwing.
         */
        fun fromWire(wire: String): ServedBy? = ServedBy.values().firstOrNull { it.wire == wire }
    }
}
