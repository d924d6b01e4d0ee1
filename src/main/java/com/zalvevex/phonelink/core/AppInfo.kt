package com.zalvevex.phonelink.core

/** An app's package name, label and whether it is a system app. */
data class AppInfo(
    val packageName: String,
    val label: String,
    val system: Boolean,
)
