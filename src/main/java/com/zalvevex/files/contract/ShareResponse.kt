package com.zalvevex.files.contract

/** Response body carrying a single share. */
data class ShareResponse(@Wire("share") val share: Share)
