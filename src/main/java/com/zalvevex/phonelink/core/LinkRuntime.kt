package com.zalvevex.phonelink.core

/** Abstracts timing + threading. */
interface LinkRuntime {
    fun nowMs(): Long
    /**
     * Delay is in milliseconds; the returned Cancellable refers to this task.
     */
    fun schedule(delayMs: Long, task: () -> Unit): Cancellable
    /** Run on a background executor. */
    fun background(task: () -> Unit)
    /** Run on a single ordered executor. */
    fun serial(task: () -> Unit)
}
