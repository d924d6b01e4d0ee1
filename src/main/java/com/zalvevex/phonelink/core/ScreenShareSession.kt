package com.zalvevex.phonelink.core

import kotlin.math.max

/**
 * Screen-share state machine: phase, consent, projected size and idle tracking, with no Android
 * type.
 *
 * `pause` stops the frames and `resume` brings them back with a fresh keyframe.
 */
class ScreenShareSession(private val idleLimitMs: Long = IDLE_LIMIT_MS) {

    /** Where in the capture path the share stands. */
    var phase: SharePhase = SharePhase.OFF
        private set

    /** The size the session projects at, or null when off. */
    var video: VideoSize? = null
        private set

    /** The display the session is drawing, or null when never started. */
    var display: DisplayInfo? = null
        private set

    /** Why the last share ended, or null if none has ended yet. */
    var lastEnded: String? = null
        private set

    private var denied: Boolean = false
    private var idleSince: Long? = null

    val isLive: Boolean
        @Synchronized get() = phase == SharePhase.LIVE
    val isOn: Boolean
        @Synchronized get() = phase != SharePhase.OFF

    /**
     * Begins a share for the display. The share starts PAUSED with the idle clock running.
     */
    @Synchronized
    fun start(d: DisplayInfo, nowMs: Long): VideoSize {
        val size = fit(d.width, d.height)
        // Frames flow only after a "resume" control moves the share to LIVE.
        phase = SharePhase.PAUSED
        this.display = d
        this.video = size
        this.idleSince = nowMs
        // Clears any earlier denial, since a share now exists.
        this.denied = false
        return size
    }

    /** The operator declined; only meaningful while there is no capture. */
    @Synchronized
    fun consentDenied() {
        if (phase == SharePhase.OFF) denied = true
    }

    /** A fresh consent prompt is showing; do not flash `denied` underneath it. */
    @Synchronized
    fun consentRequested() {
        denied = false
    }

    @Synchronized
    fun consent(): Consent = when {
        // Any phase other than OFF counts as granted, whatever `denied` holds.
        phase != SharePhase.OFF -> Consent.GRANTED
        denied -> Consent.DENIED
        else -> Consent.NEEDED
    }

    /**
     * The capture was lost. A live share pauses, and the idle clock starts if it is not already
     * running.
     */
    @Synchronized
    fun ingestLost(nowMs: Long): EncoderAction {
        if (phase == SharePhase.OFF) return EncoderAction.NONE
        val wasLive = phase == SharePhase.LIVE
        phase = SharePhase.PAUSED
        // Keeps the earliest idle start, so repeated losses never push the idle stop later.
        if (idleSince == null) idleSince = nowMs
        return if (wasLive) EncoderAction.PAUSE else EncoderAction.NONE
    }

    /**
     * Apply a workstation control op. Ignored while off.
     *
     * `keyframe` is honoured **only** while LIVE.
     */
    @Synchronized
    fun control(type: String, nowMs: Long): EncoderAction {
        if (phase == SharePhase.OFF) return EncoderAction.NONE
        return when (type) {
            // Resuming an already live share only asks for a keyframe.
            "resume" -> {
                val changed = phase != SharePhase.LIVE
                phase = SharePhase.LIVE
                // A live share has no idle clock, so shouldStopForIdle stays false until it pauses
                // or loses capture.
                idleSince = null
                if (changed) EncoderAction.RESUME else EncoderAction.KEYFRAME
            }
            "pause" -> {
                if (phase != SharePhase.LIVE) EncoderAction.NONE else {
                    phase = SharePhase.PAUSED
                    // Pausing restarts the idle clock from now.
                    idleSince = nowMs
                    EncoderAction.PAUSE
                }
            }
            "keyframe" -> if (phase == SharePhase.LIVE) EncoderAction.KEYFRAME else EncoderAction.NONE
            else -> EncoderAction.NONE
        }
    }

    /**
     * The display changed. Returns the new size when it changed; null when off or when the
     * projected size stays the same.
     */
    @Synchronized
    fun displayChanged(d: DisplayInfo): VideoSize? {
        if (phase == SharePhase.OFF) return null
        // The display is stored even when the size is unchanged, so geometry() uses the latest
        // panel dimensions.
        this.display = d
        val size = fit(d.width, d.height)
        // Null here tells the caller not to reconfigure the encoder.
        return if (size == video) null else {
            video = size
            size
        }
    }

    /**
     * Whether the share has been idle for at least the idle limit.
     */
    @Synchronized
    fun shouldStopForIdle(nowMs: Long): Boolean {
        val since = idleSince ?: return false
        return phase != SharePhase.OFF && nowMs - since >= idleLimitMs
    }

    @Synchronized
    fun stop(reason: String) {
        if (phase == SharePhase.OFF) return
        phase = SharePhase.OFF
        // Clearing video makes geometry() return null after a stop, while display is kept.
        video = null
        idleSince = null
        lastEnded = reason
    }

    /**
     * Input geometry derived from the projected video and the display it was fit from. Null when
     * there is no projected video or no display.
     */
    @Synchronized
    fun geometry(): InputGeometry? {
        val v = video ?: return null
        val d = display ?: return null
        return InputGeometry(v.width, v.height, d.width, d.height)
    }

    @Synchronized
    fun report(nowMs: Long, paired: Boolean, controlConnected: Boolean, canTap: Boolean): ProjectionReport =
        ProjectionReport(
            phase = phase,
            consent = consent(),
            paired = paired,
            controlConnected = controlConnected,
            canTap = canTap,
            video = video,
            idleMs = idleSince?.let { max(0L, nowMs - it) },
            lastEnded = lastEnded,
        )

    companion object {
        /** Largest projected video side, in pixels. */
        const val MAX_LONG_SIDE = 1280

        /** Idle time after which the share should stop. */
        const val IDLE_LIMIT_MS = 10 * 60_000L

        /** Idle-watch tick interval. */
        const val TICK_MS = 2_000L

        /** Video dimensions are rounded down to a multiple of this, and never go below it. */
        const val ALIGN = 8

        /** Fit the panel inside [maxLong], preserving aspect, dimensions multiples of [ALIGN]. */
        fun fit(width: Int, height: Int, maxLong: Int = MAX_LONG_SIDE): VideoSize {
            // Floored at 1 so an all-zero panel gives 8x8 rather than 0x0. A 2560x1440 panel
            // scales by 0.5 to 1280x720, and one already within maxLong keeps its size apart from
            // alignment.
            val longSide = max(width, height).coerceAtLeast(1)
            val scale = if (longSide > maxLong) maxLong.toDouble() / longSide else 1.0
            return VideoSize(align(width * scale), align(height * scale))
        }

        // Truncates, rounds down to a multiple of ALIGN, then floors at ALIGN, so zero or negative
        // input still yields 8.
        private fun align(v: Double) = (v.toInt() / ALIGN * ALIGN).coerceAtLeast(ALIGN)
    }
}
