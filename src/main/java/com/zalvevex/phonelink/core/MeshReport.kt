package com.zalvevex.phonelink.core

/** Mesh state report sent from the :mesh process. */
data class MeshReport(val state: String, val meshIp: String?)
