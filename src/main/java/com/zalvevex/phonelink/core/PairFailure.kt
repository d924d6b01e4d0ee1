package com.zalvevex.phonelink.core

/**
 * Why a pairing didn't take.
 *
 * [DENIED], [TIMED_OUT] and [CLOSED] are kept distinct so the user can be told which one
 * happened.
 */
enum class PairFailure {

    /** The operator refused. */
    DENIED,

    /** No answer in time. */
    TIMED_OUT,

    /** The other side went away without answering. */
    CLOSED,

    /** The keys did not match. */
    KEY_MISMATCH,

    /** The address did not answer at all. */
    NETWORK,

    /** Anything else. */
    REFUSED,
}
