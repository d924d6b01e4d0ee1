package com.zalvevex.phonelink.core

/**
 * One detector rule: the offer kind it yields, where it applies, and the
 * regex with its flags.
 */
data class PetOfferRule(
    val id: String,
    val kind: PetOfferKind,
    val scope: PetOfferRuleScope,
    val pattern: String,
    val caseInsensitive: Boolean,
    val multiline: Boolean,
)
