/*
 * Holds the details for reaching a computer: its id, state, wake setting, transport candidates and
 * host kind.
 */
package com.zalvevex.files.contract

/**
 * The candidates list is required but may be empty, while meshHostname and replicas default to
 * null.
 */
public data class EndpointsResponse(
    @Wire(name = "computer_id")
    public val computerId: String,
    @Wire(name = "computer_state")
    public val computerState: ComputerState,
    @Wire(name = "wake")
    public val wake: WakeSetting,
    @Wire(name = "candidates")
    public val candidates: List<TransportCandidate>,
    @Wire(name = "mesh_hostname")
    public val meshHostname: String? = null,
    @Wire(name = "replicas")
    public val replicas: List<Replica>? = null,
    @Wire(name = "host")
    public val host: EndpointsResponseHost,
)
