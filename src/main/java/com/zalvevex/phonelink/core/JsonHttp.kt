package com.zalvevex.phonelink.core

import java.io.IOException

/**
 * JSON POST transport.
 *
 * [headers] are added verbatim to the request.
 */
fun interface JsonHttp {
    /**
     * Transport failures surface as IOException, so callers must catch it.
     */
    @Throws(IOException::class)
    fun postJson(url: String, headers: Map<String, String>, body: String): HttpReply
}
