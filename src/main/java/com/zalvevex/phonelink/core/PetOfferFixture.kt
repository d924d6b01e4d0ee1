package com.zalvevex.phonelink.core

/**
 * A test case for the offer detector: screen text, whether it came from a
 * dialog, and the offer kind it is expected to produce.
 */
data class PetOfferFixture(
    val name: String,
    val text: String,
    val dialog: Boolean,
    val expected: PetOfferKind?,
    val rule: String?,
)
