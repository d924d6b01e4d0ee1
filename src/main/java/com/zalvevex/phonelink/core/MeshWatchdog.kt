package com.zalvevex.phonelink.core

/**
 * A phone hosting its own mesh node can go quiet: the node's MagicDNS entry stops resolving,
 * `tailscale serve` dies, and nothing restarts them. The OS does not supervise it the way a
 * desktop service manager would.
 *
 * This watchdog asks the node for its own state (serve alive + MagicDNS position) and re-runs
 * connect when it is degraded. Two properties matter:
 *
 *  - **Gated by enrollment.** A phone that has never joined a tailnet gets `null` from the
 *    probe, and then **no restart runs**, so there is no serve-process-churn risk.
 *  - **Backoff.** Capped, so a node that can never come back up cannot restart in a tight
 *    loop burning battery.
 *
 * Pure logic so it tests without a phone.
 *
 * @param probe     reads the node's state, or `null` when not enrolled as a mesh node
 * @param restart   re-runs connect, with the reason recorded for diagnostics
 * @param nowMs     injectable clock
 * @param log       optional diagnostic sink
 *
 * @constructor Watchdog with an injected probe and restart hook.
 */
class MeshWatchdog(
    private val probe: () -> MeshHealth?,
    private val restart: (String) -> Unit,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit = {},
) {
    private var strikes = 0
    private var restarts = 0
    private var lastRestartMs = 0L
    private var loggedNeedsLogin = false

    /** One tick. @return the reason a restart was requested this tick, or `null`. */
    @Synchronized
    fun tick(): String? {
        // A probe that *throws* is itself a signal, not a reason to skip the tick.
        val health = try {
            probe()
        } catch (e: Exception) {
            // A throwing probe yields a non-null health whose serve is "", not "dead", so it never
            // takes the immediate path. If it reports a problem, it must persist for STRIKES
            // ticks.
            MeshHealth("error:${(e.message ?: e.javaClass.simpleName).take(80)}", "", "unknown")
        }

        // Not enrolled as a mesh node: the common case on a phone. Reset and do nothing.
        if (health == null) {
            // Only strikes are cleared here. The restarts count and lastRestartMs are kept, so
            // dropping out of enrollment does not reset the backoff.
            strikes = 0
            return null
        }
        val problem = health.problem()
        if (problem == null) {
            strikes = 0
            // Only a healthy probe clears the backoff and re-arms the one-time needs-login log.
            restarts = 0
            loggedNeedsLogin = false
            return null
        }

        // Never restart a node that needs to be logged in: a restart cannot log a device in.
        // Log it once instead.
        if (health.state == "needs_login") {
            if (!loggedNeedsLogin) {
                log("mesh watchdog: node needs login; waiting for re-provisioning, not restarting")
                loggedNeedsLogin = true
            }
            // Clearing strikes means that after a login, a later problem has to build up from zero
            // strikes.
            strikes = 0
            return null
        }

        strikes++
        // A dead serve restarts at once; any other problem has to persist for STRIKES ticks.
        if (health.serve != "dead" && strikes < STRIKES) return null

        // Backoff gate: after N restarts, wait before trying again.
        if (restarts > 0) {
            // The backoff grows with each restart and then stays at the last step: after the 1st
            // restart the wait is 60 s, after the 3rd it is BACKOFF_MS[2] = 300 s, and from the
            // 5th on it is 900 s.
            val required = BACKOFF_MS[minOf(restarts - 1, BACKOFF_MS.lastIndex)]
            if (nowMs() - lastRestartMs < required) return null
        }

        // After a restart, a problem other than a dead serve again needs STRIKES consecutive ticks
        // before the next attempt.
        strikes = 0
        restarts++
        lastRestartMs = nowMs()
        log("mesh watchdog: restarting node ($problem), restart #$restarts")
        restart(problem)
        return problem
    }

    /** Intervals. */
    companion object {
        const val STRIKES = 2
        val BACKOFF_MS = longArrayOf(60_000, 120_000, 300_000, 600_000, 900_000)
        const val INTERVAL_MS = 60_000L
    }
}
