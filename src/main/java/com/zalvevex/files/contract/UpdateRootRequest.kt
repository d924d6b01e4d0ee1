package com.zalvevex.files.contract

/** Both fields optional. */
data class UpdateRootRequest(
    @Wire("name") val name: String? = null,
    @Wire("policy") val policy: RootPolicy? = null,
)
