package com.zalvevex.phonelink.core

import org.json.JSONObject

/**
 * Snapshot of the screen-share phase, consent and connection state.
 */
data class ProjectionReport(
    val phase: SharePhase,
    val consent: Consent,
    val paired: Boolean,
    val controlConnected: Boolean,
    val canTap: Boolean,
    val video: VideoSize?,
    val idleMs: Long?,
    val lastEnded: String?,
) {
    /** Wire shape of this report; absent values are written as JSON null. */
    fun toJson(): JSONObject = JSONObject()
        .put("state", phase.wire)
        .put("consent", consent.wire)
        .put("paired", paired)
        .put("control", controlConnected)
        .put("canTap", canTap)
        .put("width", video?.width ?: JSONObject.NULL)
        .put("height", video?.height ?: JSONObject.NULL)
        .put("idleMs", idleMs ?: JSONObject.NULL)
        .put("lastEnded", lastEnded ?: JSONObject.NULL)
}
