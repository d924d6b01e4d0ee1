package com.zalvevex.phonelink.core

/**
 * The result of reaching the desk.
 *
 * Sealed so a caller cannot forget a case: a granted session, a turn-away to back off on, or a
 * denial.
 */
sealed class PairOutcome {
    /** The desk said yes. */
    data class Approved(val session: AuthSession) : PairOutcome()

    /** The desk is occupied. Retry after [retryAfter]. */
    data class Busy(val retryAfter: Int) : PairOutcome()

    /** This client asked too often. Wait [retryAfter], then ask again. */
    data class CoolingDown(val retryAfter: Int) : PairOutcome()

    /** The request was denied. */
    object Denied : PairOutcome()
}
