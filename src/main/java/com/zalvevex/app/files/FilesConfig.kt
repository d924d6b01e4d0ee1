package com.zalvevex.app.files

import android.content.Context

// Endpoints, wire routes and OAuth callback parts of the Files plane.
object FilesConfig {
    /**
     * Prefixed by [FilesClient.raw] to every request path.
     */
    const val V2 = "/api/v1/files/v2"
    const val CONNECT_PATH = "/files/connect-android"
    /**
     * Scheme and host together form the OAuth callback URI the app listens on.
     */
    const val CALLBACK_SCHEME = "zalvevex-files"
    const val CALLBACK_SCHEME_HOST = "signin"
    const val CALLBACK_PATH = "/files/android-callback"
    const val WEB = "https://m.files-cloud.example"
    const val CLOUD_API = "https://api.files-cloud.example"

    /** Package name + ".files" — this app's own content authority. */
    fun authority(context: Context): String = context.packageName + ".files"
}
