package com.zalvevex.phonelink.core

/** A buffered response: status code and text body. */
data class HttpReply(val status: Int, val body: String)
