package com.zalvevex.phonelink.core

import com.zalvevex.phonelink.core.SecureEnvelope.Failure
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.json.JSONObject

/**
 * Device-local authentication: pairing, token issuance, token→session
 * resolution, clock skew, nonce anti-replay, inactivity expiry, revocation.
 *
 * Key material is random-generated per pairing (not derived from a machine
 * fingerprint). Session state is persisted via [SessionStore].
 */
class AuthManager(
    private val store: SessionStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val randomBytes: (Int) -> ByteArray = { SecureEnvelope.randomBytes(it) },
    private val approvalTimeoutMs: Long = APPROVAL_TIMEOUT_MS,
    private val consumeArmedGrant: (Boolean) -> Boolean = { _ -> false },
) {
    companion object {
        // Sessions expire after 30 days without a successful call. Every
        // verified call refreshes it.
        const val INACTIVITY_MS = 30L * 24 * 60 * 60 * 1000

        const val AUTH_FAILED_MESSAGE =
            "Authentication failed — this key is not usable. Re-pair to continue: " +
                "POST /pair (the device user must tap Allow). Note a key is dropped " +
                "after 30 days with no successful call, so a long-idle client must " +
                "re-pair. If instead the clock is off you would get ts_skew, not this."
        const val NONCE_CAPACITY_PER_SESSION = 20_000
        const val MAX_SESSIONS = 100

        private const val PERSIST_USE_INTERVAL_MS = 60 * 60 * 1000L // checkpoint activity hourly
        const val APPROVAL_TIMEOUT_MS = 60_000L // unanswered prompt → deny
        const val PAIR_COOLDOWN_MS = 15_000L // pair cooldown after a non-approval
    }

    private val lock = Any()
    private val sessions = LinkedHashMap<String, AuthSession>()
    private val seenNonces = HashMap<String, HashMap<String, Long>>() // id → (nonce → seen)
    private val lastPersistedUse = HashMap<String, Long>() // id → last persisted use time

    @Volatile
    var approver: PairApprover? = null

    /**
     * Invoked whenever the session set changes (grant, activity or peer
     * update, revoke, prune). Fires outside the internal lock, so it may call
     * back into active-session APIs.
     */
    @Volatile
    var onSessionsChanged: (() -> Unit)? = null

    private class PairSlot(var pending: Boolean = false, var cooldownUntil: Long = 0)
    private val pairSlots = HashMap<Boolean, PairSlot>() // true = local, false = non-local

    init {
        /**
         * Stored sessions are loaded before pruning. The prune persists only if something was
         * dropped.
         */
        synchronized(lock) { for (s in store.load()) sessions[s.id] = s }
        pruneExpired()
    }

    val activeSessions: List<AuthSession>
        get() {
            pruneExpired()
            return synchronized(lock) { sessions.values.sortedByDescending { it.grantedAtMs } }
        }

    /**
     * Pair gate for an inbound POST /pair. One prompt at a time per channel
     * (local / non-local); a second request while one is pending gets Busy.
     * Fail-closed: any non-approval — deny, timeout, no approver — grants
     * nothing, and the channel enters a cooldown afterwards.
     *
     * When [consumeArmedGrant] reports an armed grant for this channel, the
     * request is approved without a user prompt.
     */
    fun requestAuth(clientName: String, local: Boolean, fingerprint: String?): PairOutcome {
        val now = clock()
        synchronized(lock) {
            val slot = pairSlots.getOrPut(local) { PairSlot() }
            if (slot.pending) {
                // Tells the caller to retry after one full approval window, e.g. 60_000 ms gives
                // 60 s.
                return PairOutcome.Busy(retryAfter = (approvalTimeoutMs / 1000).toInt())
            }
            if (now < slot.cooldownUntil) {
                // Rounds the remaining cooldown up to whole seconds, e.g. 14_001 ms left gives 15.
                val wait = ((slot.cooldownUntil - now + 999) / 1000).toInt()
                return PairOutcome.CoolingDown(retryAfter = maxOf(wait, 1))
            }
            // Claimed under the lock. Every path below returns through finishPairing, which
            // releases it.
            slot.pending = true
        }
        // An armed grant bypasses the approver entirely, but only after this channel's slot has
        // been claimed.
        if (consumeArmedGrant(local)) return finishPairing(clientName, approved = true, local)
        val pairApprover = approver
            ?: return finishPairing(clientName, approved = false, local)
        // Exactly-once decision handoff between the approval callback and the
        // timeout expiry.
        val id = "auth-${UUID.randomUUID()}"
        val done = CountDownLatch(1)
        val decided = AtomicBoolean(false)
        val approved = AtomicBoolean(false)
        val completed = try {
            pairApprover.requestApproval(id, clientName, fingerprint, local) { ok ->
                if (decided.compareAndSet(false, true)) {
                    approved.set(ok)
                    done.countDown()
                }
            }
            done.await(approvalTimeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // An approver that throws, or a wait cut short (a server stop interrupts it), is a
            // non-approval too: the prompt goes and the channel is freed.
            if (decided.compareAndSet(false, true)) pairApprover.expire(id)
            finishPairing(clientName, approved = false, local)
            throw e
        }
        if (!completed && decided.compareAndSet(false, true)) {
            pairApprover.expire(id) // dismiss the pending prompt
            return finishPairing(clientName, approved = false, local)
        }
        // Reached only on timeout when the callback has already claimed the decision but not yet
        // counted down, so this wait is short and picks up the user's answer.
        if (!completed) done.await() // callback already winning the compareAndSet — wait for it
        return finishPairing(clientName, approved.get(), local)
    }

    private fun finishPairing(clientName: String, approved: Boolean, local: Boolean): PairOutcome {
        val session = if (approved) createSession(clientName) else null
        synchronized(lock) {
            val slot = pairSlots.getOrPut(local) { PairSlot() }
            slot.pending = false
            // Cooldown applies only when nothing was granted. An approval leaves the channel free
            // immediately.
            if (session == null) slot.cooldownUntil = clock() + PAIR_COOLDOWN_MS
        }
        return if (session != null) PairOutcome.Approved(session) else PairOutcome.Denied
    }

    private fun createSession(clientName: String): AuthSession {
        val token = randomBytes(32)
        val now = clock()
        val session = AuthSession(
            id = SecureEnvelope.tokenId(token),
            keyHex = token.toHex(),
            clientName = clientName,
            grantedAtMs = now,
            lastActiveAtMs = now,
            lastAddress = null,
            lastVia = null,
        )
        synchronized(lock) { sessions[session.id] = session }
        persist()
        return session
    }

    /**
     * Verify an envelope and open it to a fresh [Opened] (plaintext plus a
     * seal closure for the reply). Throws [SecureEnvelope.Failure] on any
     * failure — callers must treat the message as dropped. The peer's current
     * address/transport is recorded as a side effect of a verified call (so
     * "last via" reflects where the key was actually last used); [recordPeer]
     * exists for control frames that carry no envelope (`attach`).
     */
    fun openEnvelope(obj: JSONObject, peer: Peer? = null): Opened {
        val parsed = SecureEnvelope.parse(obj)
        val session = synchronized(lock) { sessions[parsed.tokId] }
            ?: throw Failure("auth_failed", AUTH_FAILED_MESSAGE)
        val now = clock()
        // Uses strict > while pruneExpired uses >=. A session exactly at the limit is rejected
        // here only if pruning already removed it.
        if (now - session.lastActiveAtMs > INACTIVITY_MS) {
            synchronized(lock) {
                sessions.remove(parsed.tokId)
                seenNonces.remove(parsed.tokId)
            }
            persist()
            throw Failure("auth_failed", AUTH_FAILED_MESSAGE)
        }
        // The clock is in milliseconds and the envelope timestamp is in seconds.
        val skewSeconds = abs(now / 1000.0 - parsed.ts)
        if (skewSeconds > SecureEnvelope.TIMESTAMP_WINDOW_S) {
            throw Failure("ts_skew", "Timestamp outside \u00b1120s window")
        }
        val key = session.key ?: throw Failure("auth_failed", AUTH_FAILED_MESSAGE)
        // Decryption runs before the nonce is recorded, so an envelope that fails to open consumes
        // no nonce slot and cannot trigger a replay rejection.
        val plaintext = SecureEnvelope.open(parsed, key)

        var doPersist = false
        synchronized(lock) {
            val seen = seenNonces.getOrPut(parsed.tokId) { HashMap() }
            val cutoff = now / 1000 - SecureEnvelope.TIMESTAMP_WINDOW_S
            // Stored values are envelope timestamps in seconds. Anything older than now minus 120
            // s would already fail the skew check, so it is swept, but only once the map holds
            // more than 64 entries.
            if (seen.size > 64) seen.entries.removeIf { it.value < cutoff }
            if (seen.containsKey(parsed.nonceHex)) {
                throw Failure("nonce_replayed", "Duplicate nonce")
            }
            if (seen.size >= NONCE_CAPACITY_PER_SESSION) {
                throw Failure("nonce_flood", "Too many in-flight nonces; slow down")
            }
            seen[parsed.nonceHex] = parsed.ts

            // Re-read under the lock so a peer update made by another thread since the first
            // lookup is not overwritten by the older snapshot.
            val current = sessions[parsed.tokId] ?: session
            val peerChanged = peer != null &&
                (peer.address != current.lastAddress ||
                    peer.via != current.lastVia)
            val nextAddress = peer?.address ?: current.lastAddress
            val nextVia = peer?.via ?: current.lastVia
            sessions[parsed.tokId] = current.copy(
                lastActiveAtMs = now,
                lastAddress = nextAddress,
                lastVia = nextVia,
            )
            val lastPersisted = lastPersistedUse[parsed.tokId]
            // Writes to the store at most once an hour per session for plain activity, but
            // immediately on the first call or when the address or transport changes.
            if (peerChanged || lastPersisted == null || now - lastPersisted > PERSIST_USE_INTERVAL_MS) {
                lastPersistedUse[parsed.tokId] = now
                doPersist = true
            }
        }
        if (doPersist) persist() // activity checkpointed hourly; immediate on peer change

        // The reply is sealed with the request's own nonce.
        return Opened(
            tokId = parsed.tokId,
            plaintext = plaintext,
            seal = { json -> SecureEnvelope.seal(json, key, parsed.nonce, parsed.nonceHex) },
        )
    }

    /** Record the peer's address and transport for a session whose calls
     *  don't carry envelopes (`attach`). */
    fun recordPeer(sessionId: String, peer: Peer?) {
        if (peer == null) return
        synchronized(lock) {
            val s = sessions[sessionId] ?: return
            sessions[sessionId] = s.copy(lastAddress = peer.address, lastVia = peer.via)
        }
        persist()
    }

    fun revokeSession(id: String): Boolean {
        val removed = synchronized(lock) {
            // Revocation persists and notifies even when no session matched.
            seenNonces.remove(id)
            sessions.remove(id) != null
        }
        persist()
        return removed
    }

    fun revokeAll() {
        synchronized(lock) {
            sessions.clear()
            seenNonces.clear()
        }
        persist()
    }

    /** Drop expired sessions and cap total sessions (keep most-recently-active). */
    fun pruneExpired(): Int {
        val removed = synchronized(lock) {
            val before = sessions.size
            val now = clock()
            sessions.entries.removeIf { now - it.value.lastActiveAtMs >= INACTIVITY_MS }
            if (sessions.size > MAX_SESSIONS) {
                // Keeps the 100 most recently active sessions and reinserts them newest first.
                val keep = sessions.values.sortedByDescending { it.lastActiveAtMs }.take(MAX_SESSIONS)
                sessions.clear()
                keep.forEach { s -> sessions[s.id] = s }
            }
            // Drops nonce history for every session no longer present.
            seenNonces.keys.retainAll(sessions.keys)
            // Counts both expired and capped sessions, e.g. 103 sessions with 2 expired and 1 over
            // the cap returns 3.
            before - sessions.size
        }
        if (removed > 0) persist()
        return removed
    }

    private fun persist() {
        // The snapshot is taken under the lock. Saving and the callback run outside it.
        val snapshot = synchronized(lock) { sessions.values.toList() }
        store.save(snapshot)
        onSessionsChanged?.invoke()
    }
}
