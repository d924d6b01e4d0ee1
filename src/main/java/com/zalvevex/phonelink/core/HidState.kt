package com.zalvevex.phonelink.core

import org.json.JSONObject

/**
 * Bluetooth HID state.
 *
 * [availability] answers "can the phone do it at all". [paired] / [connected]
 * answer "did the user complete the pairing handshake, and is a computer on it
 * right now".
 */
data class HidState(
    val availability: HidAvailability,
    val paired: Boolean,
    val connected: Boolean,
    val name: String? = null,
) {
    /** Set when HID is ready but no computer is connected yet. */
    fun needsYou(): String? =
        if (availability == HidAvailability.READY && !connected) NEEDS_BT_NOT_PAIRED else null

    /** Why HID cannot be used right now. Null when ready. */
    fun unavailableReason(): String? = when (availability) {
        // This when has no else branch, so adding an availability value fails to compile until it
        // gets a message here.
        HidAvailability.READY -> null
        HidAvailability.OFF ->
            "Turn on Control my iPhone by Bluetooth in the Zalvevex app on your Android phone."
        HidAvailability.BLUETOOTH_OFF -> "Turn on Bluetooth on your Android phone."
        HidAvailability.NO_PERMISSION ->
            "Allow Nearby devices for Zalvevex on your Android phone, then turn on Control my iPhone by Bluetooth."
        HidAvailability.UNSUPPORTED -> NOT_AVAILABLE_MESSAGE
    }

    fun toJson(): JSONObject =
        JSONObject()
            .put("paired", paired)
            .put("connected", connected)
            .put("available", availability == HidAvailability.READY)
            .put("availability", availability.wire)
            .apply {
                // Optional keys are left out rather than written as JSON null.
                name?.let { put("name", it) }
                // needs_you appears only when READY and message only when not READY, so the two
                // never appear together.
                needsYou()?.let { put("needs_you", it) }
                unavailableReason()?.let { put("message", it) }
            }

    companion object {
        /**
         * This is a wire code for needs_you, not text shown to the user.
         */
        const val NEEDS_BT_NOT_PAIRED = "BT_NOT_PAIRED"

        /** The line shown when HID is unsupported on this phone. */
        const val NOT_AVAILABLE_MESSAGE =
            "Bluetooth keyboard and mouse is not available on this phone: " +
                "Android does not offer it on this model."
    }
}
