package com.zalvevex.phonelink.core

import org.json.JSONObject

/**
 * Relay commands for the phone's Bluetooth keyboard and mouse (the user's iPhone on the other end),
 * turned into the HID reports the phone sends: report 1 is the boot keyboard (modifiers, reserved,
 * six keys), report 2 the mouse (buttons, x, y, wheel).
 */
class HidCommands(private val device: Device) {
    /** The Bluetooth side: its state, and a report to the connected host. */
    interface Device {
        fun state(): HidState
        fun send(reportId: Int, report: ByteArray): Boolean
    }

    private var buttons = 0

    fun handle(method: String, params: JSONObject): Any {
        val state = device.state()
        if (method == "hid.status") return state.toJson()
        state.unavailableReason()?.let { throw RpcException.typed("hid_unavailable", it) }
        if (!state.connected) {
            throw RpcException.typed("hid_not_connected", "Pair your iPhone with this phone in Bluetooth settings, then connect it here.")
        }
        val sent = when (method) {
            "hid.type" -> params.optString("text").sumOf { c ->
                val (mods, code) = KEYS[c] ?: throw RpcException.typed("invalid_params", "Can't type \"$c\" on the iPhone keyboard")
                tap(mods, code)
            }
            "hid.key" -> {
                val code = NAMED[params.optString("key")] ?: params.optString("key").singleOrNull()?.let { KEYS[it]?.second }
                    ?: throw RpcException.typed("invalid_params", "Unknown key ${params.optString("key")}")
                val mods = params.optJSONArray("modifiers")?.let { a -> (0 until a.length()).sumOf { MODIFIERS[a.optString(it)] ?: 0 } } ?: 0
                tap(mods, code)
            }
            "hid.move" -> move(params.optInt("dx"), params.optInt("dy"), params.optInt("wheel"))
            "hid.click" -> {
                val b = button(params)
                mouse(buttons or b, 0, 0, 0) + mouse(buttons, 0, 0, 0)
            }
            "hid.button" -> {
                val b = button(params)
                buttons = if (params.optBoolean("down")) buttons or b else buttons and b.inv()
                mouse(buttons, 0, 0, 0)
            }
            else -> throw RpcException.typed("unknown_method", "Unknown method $method")
        }
        return JSONObject().put("sent", sent)
    }

    /** Lifts every pressed key and button. */
    fun releaseAll() {
        buttons = 0
        device.send(KEYBOARD, ByteArray(8))
        device.send(MOUSE, ByteArray(4))
    }

    private fun tap(mods: Int, code: Int) =
        key(byteArrayOf(mods.toByte(), 0, code.toByte(), 0, 0, 0, 0, 0)) + key(ByteArray(8))

    private fun key(report: ByteArray) = if (device.send(KEYBOARD, report)) 1 else 0

    /** A long move goes as several reports, each step within a signed byte. */
    private fun move(dx: Int, dy: Int, wheel: Int): Int {
        var (x, y, w) = Triple(dx, dy, wheel)
        var sent = 0
        do {
            val sx = x.coerceIn(-127, 127)
            val sy = y.coerceIn(-127, 127)
            val sw = w.coerceIn(-127, 127)
            sent += mouse(buttons, sx, sy, sw)
            x -= sx; y -= sy; w -= sw
        } while (x != 0 || y != 0 || w != 0)
        return sent
    }

    private fun mouse(b: Int, dx: Int, dy: Int, wheel: Int) =
        if (device.send(MOUSE, byteArrayOf(b.toByte(), dx.toByte(), dy.toByte(), wheel.toByte()))) 1 else 0

    private fun button(params: JSONObject) = when (val name = params.optString("button", "left")) {
        "left" -> 1
        "right" -> 2
        "middle" -> 4
        else -> throw RpcException.typed("invalid_params", "Unknown button $name")
    }

    companion object {
        const val KEYBOARD = 1
        const val MOUSE = 2

        /** The relay methods this seam answers. */
        val METHODS: Set<String> = setOf("hid.status", "hid.type", "hid.key", "hid.move", "hid.click", "hid.button")

        private const val SHIFT = 0x02
        private val MODIFIERS = mapOf("ctrl" to 0x01, "shift" to SHIFT, "alt" to 0x04, "cmd" to 0x08)
        private val NAMED = mapOf(
            "enter" to 0x28, "escape" to 0x29, "backspace" to 0x2a, "tab" to 0x2b, "space" to 0x2c,
            "right" to 0x4f, "left" to 0x50, "down" to 0x51, "up" to 0x52,
        )

        /** US layout: each character as (modifiers, usage). */
        private val KEYS: Map<Char, Pair<Int, Int>> = HashMap<Char, Pair<Int, Int>>().apply {
            for (i in 0 until 26) {
                put('a' + i, 0 to 0x04 + i)
                put('A' + i, SHIFT to 0x04 + i)
            }
            "1234567890".forEachIndexed { i, c -> put(c, 0 to 0x1e + i) }
            "!@#$%^&*()".forEachIndexed { i, c -> put(c, SHIFT to 0x1e + i) }
            put('\n', 0 to 0x28); put('\t', 0 to 0x2b); put(' ', 0 to 0x2c)
            val punctuation = listOf(0x2d, 0x2e, 0x2f, 0x30, 0x31, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38)
            "-=[]\\;'`,./".toList().zip(punctuation).forEach { (c, u) -> put(c, 0 to u) }
            "_+{}|:\"~<>?".toList().zip(punctuation).forEach { (c, u) -> put(c, SHIFT to u) }
        }
    }
}
