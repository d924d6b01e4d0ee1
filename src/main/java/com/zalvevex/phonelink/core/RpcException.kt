package com.zalvevex.phonelink.core

/** A JSON-RPC error: [code], message and the machine-readable [type]. */
class RpcException(val code: Int, message: String, val type: String?) : Exception(message) {
    companion object {
        /** Generic server error code for a typed failure. */
        const val SERVER_ERROR = -32000

        fun typed(type: String, message: String): RpcException = RpcException(SERVER_ERROR, message, type)
    }
}
