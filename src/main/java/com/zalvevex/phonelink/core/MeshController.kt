package com.zalvevex.phonelink.core

import java.io.File

/** Reconnect backoff delays in ms; the last entry is the cap. */
val RETRY_DELAYS_MS = longArrayOf(5_000, 15_000, 30_000, 60_000, 120_000, 300_000)

/**
 * Self-healing manager around the native mesh node.
 *
 * State machine: idle → starting → running → (restart) → starting. A failed
 * join retries on the [RETRY_DELAYS_MS] backoff until it succeeds or [stop].
 * Callbacks fire synchronously on the joining/refreshing thread; keep them
 * short and non-blocking.
 *
 * Threading: [start], [stop], and [restart] are `synchronized`. [healthSnapshot]
 * reads the node reference under a lightweight lock and issues native calls
 * WITHOUT holding the start/stop lock, so it can never block behind a slow
 * join (which executes on its own thread).
 */
class MeshController(
    private val params: MeshStartParams,
    private val nodeFactory: (hostname: String?) -> MeshNodeApi,
    private val onReport: (MeshReport) -> Unit = {},
    private val log: (String) -> Unit = {},
) {
    /** Monotonic join generation; bumps on every stop()/start(). */
    @Volatile private var generation = 0L
    // Read and written only under lock, apart from the null check in start().
    private var node: MeshNodeApi? = null
    @Volatile private var starting = false
    // Guards `node`; never held across a long-running native join (start() runs
    // runJoin on a separate thread) nor across native health/state calls.
    private val lock = Any()
    companion object {
        const val TAILNET_SERVE_PORT = 8200
    }

    /** Start the join on a background thread. No-op when already started or
     * starting; safe to call again after [stop]. */
    @Synchronized
    fun start() {
        // node stays null for the whole join, so starting is what blocks a second join thread.
        if (node != null || starting) return
        starting = true
        generation += 1
        val gen = generation
        onReport(MeshReport("starting", null))
        // Clear the flag only if no stop()/start() happened since; a newer join owns it otherwise.
        val thread = Thread { try { runJoin(gen) } finally { if (gen == generation) starting = false } }
            .apply { isDaemon = true; name = "phonelink-mesh" }
        thread.start()
    }

    /**
     * Reconcile with the live network: refresh the interfaces of an existing
     * node, or start one if there is none. Native calls here are blocking, so
     * call this off the UI thread.
     */
    fun onNetworkChanged() {
        val n = synchronized(lock) { node }
        if (n != null) {
            try {
                n.refreshInterfaces()
            } catch (e: Exception) {
                log("mesh interface refresh failed: ${e.message}")
            }
            // Report the actual state rather than assuming the refresh worked.
            reportCurrent()
        } else {
            start()
        }
    }

    /** Close the node and cancel any in-flight join. */
    @Synchronized
    fun stop() {
        starting = false
        generation += 1
        synchronized(lock) {
            // A failing close is only logged, so node is still cleared.
            node?.let { try { it.close() } catch (e: Exception) { log("mesh close failed: ${e.message}") } }
            node = null
        }
    }

    // The parameter shadows the field; this.generation is the live value to compare against.
    private fun runJoin(generation: Long) {
        var attempt = 0
        while (true) {
            // Ends on success, or once stop()/start() has bumped the generation.
            if (joinOnce(generation) || generation != this.generation) return
            // Attempts 0 to 5 wait 5 s, 15 s, 30 s, 60 s, 120 s, 300 s; attempt 6 and later stay
            // at 300 s.
            val delay = RETRY_DELAYS_MS[minOf(attempt, RETRY_DELAYS_MS.size - 1)]
            log("mesh join retry in ${delay / 1000} s")
            try {
                Thread.sleep(delay)
            } catch (e: InterruptedException) {
                return
            }
            // Recheck after sleeping so a stop during the wait never starts another join.
            if (generation != this.generation) return
            attempt += 1
        }
    }

    /** One join attempt; returns whether retrying should stop. */
    private fun joinOnce(generation: Long): Boolean {
        // Kept so a failure after creation still closes the half-built node.
        var nodeToClose: MeshNodeApi? = null
        try {
            val fresh = nodeFactory(params.hostname)
            nodeToClose = fresh
            fresh.refreshInterfaces()
            fresh.start(params.controlUrl, params.authKey, File(params.meshStateDir))
            fresh.serveLocal(TAILNET_SERVE_PORT, params.internalPort)
            synchronized(lock) {
                if (generation != this.generation) {
                    // stop() raced the join; tear down what we just built.
                    try { fresh.close() } catch (_: Exception) {}
                    // True ends the retry loop, since this generation is already abandoned.
                    return true
                }
                node = fresh
            }
            log("mesh joined, serving tailnet :$TAILNET_SERVE_PORT -> 127.0.0.1:${params.internalPort}")
            reportCurrent()
            return true
        } catch (e: Exception) {
            // Reason is capped at 120 characters.
            val reason = (e.message ?: e.javaClass.simpleName).take(120)
            log("mesh join failed: ${e.javaClass.simpleName}: $reason")
            onReport(MeshReport("error:$reason", null))
            try { nodeToClose?.close() } catch (_: Exception) {}
            return false
        }
    }

    /** Tear down and immediately retry the join. */
    @Synchronized
    fun restart(reason: String) {
        log("mesh restart: $reason")
        // stop() clears starting and bumps the generation, so start() is not a no-op and any
        // in-flight join gives up.
        stop()
        start()
    }

    /**
     * Parsed health of the live node, or null when no node exists. Falls back
     * to per-query state and IP reads when the health line can't be parsed.
     *
     * Takes `node` under the short [lock], then makes native calls with the lock
     * released: `start()` runs the (possibly long) join on a separate thread, so
     * a health poll must never block behind it.
     */
    fun healthSnapshot(): MeshHealth? {
        val n = synchronized(lock) { node } ?: return null
        // A failed health call yields "", which parse() rejects, forcing the fallback reads.
        val raw = try { n.health() } catch (_: Exception) { "" }
        MeshHealth.parse(raw)?.let { return it }
        val state = try { n.state() } catch (e: Exception) { "error:${(e.message ?: e.javaClass.simpleName).take(120)}" }
        val ip = try { n.meshIp() } catch (_: Exception) { "" }
        return MeshHealth(state, ip, "unknown")
    }

    /** Report the current node state + IP to the host. */
    fun reportCurrent() {
        val n = synchronized(lock) { node } ?: return
        val ip = try { n.meshIp() } catch (_: Exception) { "" }
        val state = try { n.state() } catch (e: Exception) { "error:${(e.message ?: e.javaClass.simpleName).take(120)}" }
        // An empty IP is reported as null.
        onReport(MeshReport(state, ip.ifEmpty { null }))
    }
}
