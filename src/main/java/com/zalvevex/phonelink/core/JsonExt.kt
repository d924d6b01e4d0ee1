package com.zalvevex.phonelink.core

import org.json.JSONObject

/** The boolean at [key], or null when it is absent, JSON null or not a boolean. */
fun JSONObject.optBoolOrNull(key: String): Boolean? = if (isNull(key)) null else opt(key) as? Boolean

/** The string at [key], or null when it is absent, JSON null or not a string. */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else opt(key) as? String
