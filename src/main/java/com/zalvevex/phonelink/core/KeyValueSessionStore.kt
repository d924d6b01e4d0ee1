package com.zalvevex.phonelink.core

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

/**
 * Sessions kept across restarts: one JSON list under [KEY], each session key sealed by [sealer].
 * A session whose key no longer opens (another phone, a wiped keystore) is dropped on load.
 */
class KeyValueSessionStore(private val kv: KeyValueStore, private val sealer: BlobSealer) : SessionStore {
    override fun load(): List<AuthSession> {
        val list = try {
            JSONArray(kv.getString(KEY) ?: return emptyList())
        } catch (_: Exception) {
            return emptyList()
        }
        return (0 until list.length()).mapNotNull { i ->
            try {
                val o = list.getJSONObject(i)
                AuthSession(
                    id = o.getString("id"),
                    keyHex = String(sealer.open(Base64.getDecoder().decode(o.getString("key"))), Charsets.UTF_8),
                    clientName = o.getString("client_name"),
                    grantedAtMs = o.getLong("granted_at"),
                    lastActiveAtMs = o.getLong("last_active_at"),
                    lastAddress = o.optStringOrNull("last_address"),
                    lastVia = o.optStringOrNull("last_via"),
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    override fun save(sessions: List<AuthSession>) {
        val list = JSONArray()
        sessions.forEach { s ->
            list.put(JSONObject()
                .put("id", s.id)
                .put("key", Base64.getEncoder().encodeToString(sealer.seal(s.keyHex.toByteArray(Charsets.UTF_8))))
                .put("client_name", s.clientName)
                .put("granted_at", s.grantedAtMs)
                .put("last_active_at", s.lastActiveAtMs)
                .put("last_address", s.lastAddress ?: JSONObject.NULL)
                .put("last_via", s.lastVia ?: JSONObject.NULL))
        }
        kv.edit { putString(KEY, list.toString()) }
    }

    private companion object {
        const val KEY = "sessions"
    }
}
