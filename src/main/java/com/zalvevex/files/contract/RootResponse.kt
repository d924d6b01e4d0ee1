/*
 * Wraps a single Root under the wire key "root".
 */
package com.zalvevex.files.contract

data class RootResponse(
    @Wire(name = "root") val root: Root,
)
