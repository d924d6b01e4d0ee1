package com.zalvevex.phonelink.core

/**
 * In-memory session store. Starts EMPTY by default; seed `initial` to
 * simulate a warm start, and inspect [saved]/[saveCount] to see what was
 * persisted.
 */
class MemorySessionStore(initial: List<AuthSession> = emptyList()) : SessionStore {
    @Volatile var saved: List<AuthSession> = initial
    var saveCount = 0

    override fun load(): List<AuthSession> = saved
    override fun save(sessions: List<AuthSession>) {
        // Keeps the caller's list reference, so load() returns that same list.
        saved = sessions
        // Counts every call, including repeat saves of an identical list.
        saveCount++
    }
}
