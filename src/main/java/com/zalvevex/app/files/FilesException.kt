package com.zalvevex.app.files

import com.zalvevex.files.contract.ErrorBody
import com.zalvevex.files.contract.ErrorCode
import java.io.IOException

/** An error response (or contract error body) from the Files v2 plane. */
class FilesException(
    val status: Int,
    val code: ErrorCode?,
    val body: ErrorBody? = null,
    message: String,
) : IOException(message) {
    /**
     * Separate from WAKING, which [FilesClient.raw] retries itself. This code is thrown straight
     * to the caller.
     */
    val needsWake: Boolean get() = code == ErrorCode.WAKE_CONSENT_REQUIRED
}
