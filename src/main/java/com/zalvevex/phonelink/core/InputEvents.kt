package com.zalvevex.phonelink.core

import org.json.JSONObject

/** Applies a batch of viewer input (`input.events`) to the phone. */
interface InputEvents {
    fun handle(params: JSONObject): InputResult
}
