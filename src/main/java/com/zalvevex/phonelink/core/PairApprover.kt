package com.zalvevex.phonelink.core

/**
 * The local side of the walk-up approval gate.
 *
 * A pairing request arrives on the network and must not be silently honoured, or anything on a
 * shared Wi-Fi could grant itself control of the phone.
 */
interface PairApprover {

    /**
     * Ask a human whether this caller may connect. [answer] must be invoked exactly once, from
     * any thread.
     *
     * @param fingerprint  fingerprint of the caller, for the operator to verify.
     * @param local        the request came over loopback (the USB cable or this phone), not via the mesh.
     */
    fun requestApproval(
        requestId: String,
        clientName: String,
        fingerprint: String?,
        local: Boolean,
        answer: (Boolean) -> Unit,
    )

    /** The request went unanswered; any UI raised for [requestId] is now stale. */
    fun expire(requestId: String)
}
