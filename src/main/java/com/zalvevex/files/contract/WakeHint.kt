/*
 * Pairs a wake setting with a consent path string sent under the key consent_path.
 */
package com.zalvevex.files.contract

data class WakeHint(
    @Wire(name = "setting") val setting: WakeSetting,
    @Wire(name = "consent_path") val consentPath: String,
)
