package com.zalvevex.phonelink.core

/**
 * An opened grant: the request tag it arrived under, its plaintext, and the function that seals
 * a reply for it.
 */
class Opened(

    /** The request tag, exactly as the challenge arrived. This is what [seal] must use. */
    val tokId: String,

    /** The opened plaintext. */
    val plaintext: String,

    /** Seal a reply body. */
    val seal: (body: String) -> String,
)
