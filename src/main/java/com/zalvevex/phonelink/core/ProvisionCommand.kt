package com.zalvevex.phonelink.core

import java.util.Base64

/**
 * Provisioning request delivered as a `com.zalvevex.phonelink.PROVISION` broadcast,
 * carrying the control URL, auth key and other settings as extras.
 */
data class ProvisionCommand(
    val armPairing: Boolean,
    val allowRemote: Boolean,
    val deviceName: String?,
    val port: Int?,
    val meshControlUrl: String?,
    val meshAuthKey: String?,
    /**
     * Decoded PKCS#8 DER of a delivered ADB RSA key; kept out of [summary].
     */
    val adbKey: ByteArray? = null,
) {
    /**
     * Applies this command to the settings and marks the app as provisioned.
     */
    fun applyTo(settings: AppSettings, nowMs: Long) {
        // Read the device id before applying the other settings.
        settings.deviceId
        settings.allowRemote = allowRemote
        // Null fields leave the existing setting untouched.
        deviceName?.let { settings.deviceName = it }
        port?.let { settings.port = it }
        meshControlUrl?.let { settings.meshControlUrl = it }
        // mesh_auth_key is not stored on AppSettings.
        settings.provisioned = true
        // Provisioning clears any earlier user stop.
        settings.userStopped = false
        if (armPairing) settings.armPairing(nowMs)
    }

    /**
     * Reads back from settings after applyTo, and never includes the mesh key or ADB key.
     */
    fun summary(settings: AppSettings, nowMs: Long): String =
        "provisioned device_id=${settings.deviceId} name=${settings.deviceName} remote=${settings.allowRemote} " +
            "port=${settings.port} armed=${settings.isArmed(nowMs)}"

    companion object {
        const val ACTION = "com.zalvevex.phonelink.PROVISION"
        const val EXTRA_ARM = "arm_pairing"
        const val EXTRA_REMOTE = "allow_remote_access"
        const val EXTRA_NAME = "device_name"
        const val EXTRA_PORT = "listen_port"
        const val EXTRA_MESH_URL = "mesh_control_url"
        const val EXTRA_MESH_KEY = "mesh_auth_key"
        /** Base64 PKCS#8 ADB RSA key. */
        const val EXTRA_ADB_KEY = "adb_key"

        /**
         * Parse + validate the broadcast extras.
         * Fails closed on any invalid value so a typo can't
         * half-apply configuration.
         */
        fun parse(extras: Map<String, Any?>): Result<ProvisionCommand> {
            // A missing value falls back to true; an unrecognised string such as "maybe" fails.
            val arm = extras[EXTRA_ARM]?.let { asBool(it) ?: return Result.failure(IllegalArgumentException("arm_pairing must be a boolean")) } ?: true
            val remote = extras[EXTRA_REMOTE]?.let { asBool(it) ?: return Result.failure(IllegalArgumentException("allow_remote_access must be a boolean")) } ?: true
            val name = (extras[EXTRA_NAME] as? String)?.trim()
            // The limit counts UTF-8 bytes, not characters: 21 three-byte characters make exactly
            // 63.
            if (name != null && name.toByteArray(Charsets.UTF_8).size > 63) {
                return Result.failure(IllegalArgumentException("device_name is at most 63 bytes"))
            }
            val port = when (val p = extras[EXTRA_PORT]) {
                null -> null
                is Number -> p.toInt()
                is String -> p.toIntOrNull() ?: return Result.failure(IllegalArgumentException("listen_port must be a number"))
                else -> return Result.failure(IllegalArgumentException("listen_port must be a number"))
            }
            if (port != null && port !in 1024..65535) {
                return Result.failure(IllegalArgumentException("listen_port must be 1024..65535"))
            }
            val meshUrl = when (val u = extras[EXTRA_MESH_URL]) {
                null -> null
                is String -> u.trim().takeIf { it.isNotEmpty() }
                    ?: return Result.failure(IllegalArgumentException("mesh_control_url must not be empty"))
                else -> return Result.failure(IllegalArgumentException("mesh_control_url must be a string"))
            }
            if (meshUrl != null && !meshUrl.startsWith("https://", ignoreCase = true)) {
                // Only https control URLs are accepted.
                return Result.failure(IllegalArgumentException("mesh_control_url must be an https URL"))
            }
            val meshKey = when (val k = extras[EXTRA_MESH_KEY]) {
                null -> null
                is String -> k.trim().takeIf { it.isNotEmpty() }
                    ?: return Result.failure(IllegalArgumentException("mesh_auth_key must not be empty"))
                else -> return Result.failure(IllegalArgumentException("mesh_auth_key must be a string"))
            }
            // Measured after trimming, in UTF-8 bytes.
            if (meshKey != null && meshKey.toByteArray(Charsets.UTF_8).size > 4096) {
                return Result.failure(IllegalArgumentException("mesh_auth_key is at most 4096 bytes"))
            }
            val adbKey = when (val k = extras[EXTRA_ADB_KEY]) {
                null -> null
                is String -> try {
                    // Validate the base64 + PKCS#8 RSA structure here so a
                    // malformed key fails the WHOLE command. Key bytes are never echoed.
                    val der = Base64.getDecoder().decode(k.trim())
                    // Called only so a malformed or non-RSA key throws here; the returned identity
                    // is discarded and the raw DER is kept.
                    AdbIdentity.fromPkcs8(der)
                    der
                } catch (_: Exception) {
                    return Result.failure(IllegalArgumentException("adb_key must be a base64 PKCS#8 RSA key"))
                }
                else -> return Result.failure(IllegalArgumentException("adb_key must be a string"))
            }
            // A name that trims to empty becomes null, so applyTo keeps the stored name rather
            // than blanking it.
            return Result.success(ProvisionCommand(arm, remote, name?.takeIf { it.isNotEmpty() }, port, meshUrl, meshKey, adbKey))
        }

        private fun asBool(v: Any?): Boolean? = when (v) {
            null -> null
            is Boolean -> v
            is String -> when (v.lowercase()) { "1", "true", "yes" -> true; "0", "false", "no" -> false; else -> null }
            is Number -> v.toInt() != 0
            else -> null
        }
    }
}
