/*
 * Lists the detectable offer kinds, each tied to a fixed wire string for lookup.
 */
package com.zalvevex.phonelink.core

/** A pet-offer kind the detector can recognize. */
enum class PetOfferKind(val wire: String) {
    ERROR_DIALOG("error_dialog"),
    STACK_TRACE("stack_trace"),
    BUILD_FAILED("build_failed"),
    RUN_FAILED("run_failed"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match; unknown strings return null.
         */
        fun fromWire(wire: String): PetOfferKind? = entries.firstOrNull { it.wire == wire }
    }
}
