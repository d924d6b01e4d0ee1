package com.zalvevex.phonelink.core

/**
 * Mesh supervision state machine / reporter. Owns the single source of truth for
 * the mesh state: the last `MeshReport` submitted by the :mesh process, or a
 * synthetic "stopped".
 *
 * Invariants enforced here (crash-and-rebind supervision):
 *  - When the mesh is bound but its :mesh process has died, `state()` reports the
 *    synthetic error and `host()` is null — a stale report can never mask a dead process.
 *  - On process death it schedules a rebind 5s/15s/30s/60s/5m apart (clamped to the
 *    last delay); a process that stayed healthy [HEALTHY_SETTLE_MS] resets the curve.
 */
class MeshSupervisor(
    private val serverPort: () -> Int,
    private val schedule: (delayMs: Long, action: () -> Unit) -> Unit,
    private val onRebind: () -> Unit = {},
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    // The internal serve port is a deterministic offset of the media port;
    // host() always advertises `<meshIp>:8200`, never the internal port.
    fun internalServePort(): Int =
        if (serverPort() + 10000 <= 65535) serverPort() + 10000 else serverPort() - 40000

    private val lock = Any()
    private var stopped = true
    private var bound = false
    private var died = false
    private var lastReport: MeshReport? = null
    private var boundAtMs = 0L
    private var rebindAttempt = 0
    private var generation = 0L

    // died is checked first, so the synthetic error outranks any stale report. Bound with no
    // report yet reads "starting".
    fun state(): String = synchronized(lock) {
        when {
            died -> PROCESS_DEAD
            !bound -> "stopped"
            else -> lastReport?.state ?: "starting"
        }
    }

    fun host(): String? = synchronized(lock) {
        if (died || !bound) return@synchronized null
        // An empty meshIp counts as no host, the same as no report.
        val ip = lastReport?.meshIp?.takeIf { it.isNotEmpty() } ?: return@synchronized null
        "$ip:${MeshController.TAILNET_SERVE_PORT}"
    }

    fun onMeshStarting() = synchronized(lock) {
        stopped = false
        lastReport = null // a fresh process hasn't reported yet ("starting")
    }

    fun onMeshProcessBound() = synchronized(lock) {
        stopped = false
        bound = true
        died = false
        boundAtMs = nowMs()
    }

    fun onMeshProcessDied() {
        val gen: Long
        val delay: Long
        synchronized(lock) {
            // Duplicate death notifications, and deaths after onMeshStopped(), schedule nothing.
            if (stopped || died) return // deliberate stop, or already handled
            bound = false
            died = true
            // A process bound for 60s or more restarts the curve at 5s.
            if (nowMs() - boundAtMs >= HEALTHY_SETTLE_MS) rebindAttempt = 0
            generation++
            gen = generation
            // Delays run 5s, 15s, 30s, 60s, 5m, then stay at 5m. Attempt 7 gives min(7, 4) = 4,
            // which is 300000 ms.
            delay = REBIND_DELAYS_MS[minOf(rebindAttempt++, REBIND_DELAYS_MS.size - 1)]
        }
        // Runs outside the lock, so neither the scheduler nor onRebind is called while it is held.
        schedule(delay) {
            // A stop or a later death bumps generation, and a rebind clears died. Either makes
            // this scheduled action a no-op.
            val stillDead = synchronized(lock) { gen == generation && died }
            if (stillDead) onRebind()
        }
    }

    /** Marks a bound, live mesh as restarting; false if it is not bound or has died. */
    fun onRestartRequested(): Boolean = synchronized(lock) {
        if (!bound || died) return@synchronized false
        lastReport = MeshReport(state = "starting", meshIp = null)
        true
    }

    /** Resets to stopped and returns the generation in effect before the stop. */
    fun onMeshStopped(): Long = synchronized(lock) {
        stopped = true
        bound = false
        died = false
        lastReport = null
        rebindAttempt = 0
        // Postfix returns the pre-stop value. The bump voids any pending rebind.
        generation++
    }

    /** Returns whether the report says the mesh data plane is up ("running"). */
    fun onReport(report: MeshReport): Boolean = synchronized(lock) {
        // Stored even when unbound or dead. state() still reports "stopped" or the dead error
        // then.
        lastReport = report
        report.state == "running"
    }

    companion object {
        const val PROCESS_DEAD = "error:mesh process stopped"
        const val HEALTHY_SETTLE_MS = 60_000L
        val REBIND_DELAYS_MS = longArrayOf(5_000, 15_000, 30_000, 60_000, 300_000)
    }
}
