package com.zalvevex.app.files

/** Reified shorthand for [WireJson.decode]. */
inline fun <reified T : Any> String.wire(): T = WireJson.decode(this, T::class.java)
