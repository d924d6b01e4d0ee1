/*
 * Binds one computer id to its wake setting.
 */
package com.zalvevex.files.contract

data class WakeSettings(
    @Wire(name = "computer_id") val computerId: String,
    @Wire(name = "wake") val wake: WakeSetting,
)
