package com.zalvevex.phonelink.core

/**
 * Start params that cross the process boundary as a String extra.
 * All scalar/String so they encode cleanly.
 */
data class MeshStartParams(
    val controlUrl: String,
    val internalPort: Int,
    val hostname: String,     // mesh hostname
    val meshStateDir: String, // absolute path to the mesh state directory
    val authKey: String,      // the stored auth key; may be ""
)
