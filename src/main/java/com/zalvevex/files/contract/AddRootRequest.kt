/*
 * Request carrying a root's name, local path and RootPolicy, serialized under @Wire names.
 */
package com.zalvevex.files.contract

data class AddRootRequest(
    @Wire(name = "name") val name: String,
    @Wire(name = "local_path") val localPath: String,
    @Wire(name = "policy") val policy: RootPolicy,
)
