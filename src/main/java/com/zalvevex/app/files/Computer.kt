package com.zalvevex.app.files

// A computer as listed in computers.json; `runtimeType` comes from the backend's
// `runtime_type` field.
data class Computer(
    val id: String,
    val name: String,
    val runtimeType: String,
    val status: String,
    val wakeable: Boolean,
)
