/*
 * Request body with one required wake setting under the wire name wake.
 */
package com.zalvevex.files.contract

data class UpdateWakeSettingsRequest(
    @Wire("wake") val wake: WakeSetting,
)
