package com.zalvevex.phonelink

import com.zalvevex.phonelink.core.AppPhoneCredentials
import com.zalvevex.phonelink.core.BlobSealer
import com.zalvevex.phonelink.core.CredentialStore
import com.zalvevex.phonelink.core.KeyValueStore
import java.util.Base64

/** The app-phone identity in preferences; its two secrets are sealed by [sealer]. */
class PrefsCredentialStore(private val kv: KeyValueStore, private val sealer: BlobSealer) : CredentialStore {
    override fun load(): AppPhoneCredentials? {
        return try {
            AppPhoneCredentials(
                phoneId = kv.getString(K_PHONE_ID) ?: return null,
                name = kv.getString(K_NAME) ?: return null,
                runtimeDeviceId = kv.getString(K_RUNTIME_ID) ?: return null,
                appPhoneKey = open(kv.getString(K_APP_KEY) ?: return null),
                sessionKeyHex = open(kv.getString(K_SESSION_KEY) ?: return null),
                cloudBaseUrl = kv.getString(K_BASE_URL) ?: return null,
            )
        } catch (_: Exception) {
            // A blob this phone can no longer open counts as not paired.
            null
        }
    }

    override fun save(credentials: AppPhoneCredentials) {
        val appKey = seal(credentials.appPhoneKey)
        val sessionKey = seal(credentials.sessionKeyHex)
        kv.edit {
            putString(K_PHONE_ID, credentials.phoneId)
            putString(K_NAME, credentials.name)
            putString(K_RUNTIME_ID, credentials.runtimeDeviceId)
            putString(K_APP_KEY, appKey)
            putString(K_SESSION_KEY, sessionKey)
            putString(K_BASE_URL, credentials.cloudBaseUrl)
        }
    }

    override fun clear() {
        kv.edit { listOf(K_PHONE_ID, K_NAME, K_RUNTIME_ID, K_APP_KEY, K_SESSION_KEY, K_BASE_URL).forEach { putString(it, null) } }
    }

    private fun seal(s: String) = Base64.getEncoder().encodeToString(sealer.seal(s.toByteArray(Charsets.UTF_8)))
    private fun open(s: String) = String(sealer.open(Base64.getDecoder().decode(s)), Charsets.UTF_8)

    private companion object {
        const val K_PHONE_ID = "app_phone_id"
        const val K_NAME = "app_phone_name"
        const val K_RUNTIME_ID = "app_phone_runtime_device_id"
        const val K_APP_KEY = "app_phone_key_sealed"
        const val K_SESSION_KEY = "app_phone_session_key_sealed"
        const val K_BASE_URL = "app_phone_cloud_base_url"
    }
}
