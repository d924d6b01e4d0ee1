package com.zalvevex.phonelink.core

/** Parsed `state=<s>;ip=<ip>[;serve=<s>][;warn=<w>[,<w>...]]` line. */
data class MeshHealth(
    val state: String,
    val meshIp: String,
    val serve: String,
    // Health warning codes. Empty when unreported.
    val warnings: Set<String> = emptySet(),
) {
    /**
     * Why this health snapshot needs the daemon restarted, or null when the
     * node looks healthy. The listener check comes before the state check,
     * since the listener can stop while the node still reports running.
     */
    fun problem(): String? {
        // Checked before state because the listener can die while state still reads running.
        if (serve == "dead") return "tailnet listener :8200 stopped accepting"
        if (state != "running") return "node state is $state"
        if (meshIp.isEmpty()) return "node is running without a mesh address"
        // Only connectivity-related warnings count as a problem.
        warnings.intersect(CONNECTIVITY_WARNINGS).sorted().takeIf { it.isNotEmpty() }?.let {
            // Sorted so the message is stable, e.g. "tailscale health:
            // derp-timed-out,no-derp-home".
            return "tailscale health: ${it.joinToString(",")}"
        }
        return null
    }

    companion object {
        val CONNECTIVITY_WARNINGS = setOf(
            "not-in-map-poll",
            "mapresponse-timeout",
            "no-derp-home",
            "no-derp-connection",
            "derp-timed-out",
            "magicsock-receive-func-error",
        )

        /**
         * Parse the single-line health string. Returns null when the string
         * carries no non-empty `state=` token, so callers can fall back to
         * per-query reads instead.
         */
        fun parse(raw: String): MeshHealth? {
            // Blank input returns null rather than an empty health.
            if (raw.isBlank()) return null
            // A repeated key keeps its last value, since toMap keeps the last pair.
            val pairs = raw.trim().split(';').mapNotNull { part ->
                val i = part.indexOf('=')
                // Parts without '=' or with an empty key are dropped; the value keeps everything
                // after the first '=', so "ip=a=b" gives "a=b".
                if (i <= 0) null else part.substring(0, i) to part.substring(i + 1)
            }.toMap()
            // A missing or empty state returns null so callers fall back to per-query reads.
            val state = pairs["state"]?.takeIf { it.isNotEmpty() } ?: return null
            return MeshHealth(
                state,
                pairs["ip"] ?: "",
                pairs["serve"]?.takeIf { it.isNotEmpty() } ?: "unknown",
                warnings = (pairs["warn"] ?: "")
                    .split(',').map(String::trim).filter(String::isNotEmpty).toSet(),
            )
        }
    }
}
