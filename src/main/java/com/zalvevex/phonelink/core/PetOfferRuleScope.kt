/*
 * Marks where a detector rule applies; each rule carries one as its scope.
 */
package com.zalvevex.phonelink.core

enum class PetOfferRuleScope {
    ANY,

    DIALOG,
}
