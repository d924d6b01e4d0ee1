package com.zalvevex.files.contract

/** The replicas returned for a request. */
data class ReplicasResponse(
    @Wire(name = "replicas") val replicas: List<Replica>
)
