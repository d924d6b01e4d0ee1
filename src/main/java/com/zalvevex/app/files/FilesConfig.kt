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

    /** Prefs holding the base URL settings below ("files_drive", as FilesDrive and FilesAuth use). */
    const val PREFS = "files_drive"
    const val KEY_WEB = "web_base_url"
    const val KEY_CLOUD_API = "cloud_api_url"

    /** [WEB], unless the `web_base_url` setting points the sign-in pages elsewhere. */
    fun web(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_WEB, null) ?: WEB

    /** [CLOUD_API], unless the `cloud_api_url` setting points the control plane elsewhere. */
    fun cloudApi(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CLOUD_API, null) ?: CLOUD_API

    /** Package name + ".files" — this app's own content authority. */
    fun authority(context: Context): String = context.packageName + ".files"
}
