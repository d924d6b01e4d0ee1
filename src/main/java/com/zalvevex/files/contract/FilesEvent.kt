package com.zalvevex.files.contract

/** Common type of file events; each one names its wire tag. */
interface FilesEvent {
    /**
     * FilesChanged returns the constant "files.changed" here rather than storing it.
     */
    val wireTag: String
}
