package com.zalvevex.phonelink.core

/**
 * load and save exchange the whole session list at once.
 */
interface SessionStore {
    fun load(): List<AuthSession>
    fun save(sessions: List<AuthSession>)
}
