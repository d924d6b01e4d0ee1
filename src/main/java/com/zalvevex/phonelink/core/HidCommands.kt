package com.zalvevex.phonelink.core

import org.json.JSONObject

/** Relay commands for the phone's Bluetooth keyboard and mouse; AppPhoneLink takes it as optional. */
interface HidCommands {
    fun handle(method: String, params: JSONObject): Any

    /** Lift every pressed key and button. */
    fun releaseAll()

    companion object {
        /** The relay methods this seam answers; none until a Bluetooth remote is built in. */
        val METHODS: Set<String> = emptySet()
    }
}
