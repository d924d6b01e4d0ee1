/*
 * Each kind carries a wire string; fromWire scans entries in declaration order, returning the
 * first match.
 */
package com.zalvevex.files.contract

enum class VolumeKind(val wire: String) {
    INTERNAL("internal"), EXTERNAL("external"), NETWORK("network"), CLOUD_DISK("cloud_disk");

    companion object {
        // Returns null for unknown wire values.
        fun fromWire(wire: String): VolumeKind? = entries.firstOrNull { it.wire == wire }
    }
}
