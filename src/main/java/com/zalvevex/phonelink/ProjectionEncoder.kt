package com.zalvevex.phonelink

import android.app.KeyguardManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.Surface
import com.zalvevex.phonelink.core.AppPhoneLink
import com.zalvevex.phonelink.core.BroadcastPacket
import com.zalvevex.phonelink.core.EncoderAction
import com.zalvevex.phonelink.core.ScreenShareSession
import com.zalvevex.phonelink.core.VideoSize

/**
 * Captures the screen through a [MediaProjection], encodes it as H.264 and sends
 * it over the ingest channel, following the decisions of [ScreenShareSession].
 *
 * **Threading.** Codec setup, display changes and ingest callbacks are handled
 * on the single [handler] thread. Only the encoder drain loop runs on its own
 * thread.
 */
class ProjectionEncoder(
  private val context: Context,
  private val projection: MediaProjection,
  private val session: ScreenShareSession,
  private val ingestOpener: (AppPhoneLink.IngestListener) -> AppPhoneLink.IngestChannel,
  private val onChanged: (running: Boolean) -> Unit,
  private val onEnded: (reason: String) -> Unit,
) {

  /**
   * Started at construction and quit in finish(), so an encoder instance serves exactly one share
   * and cannot be restarted.
   */
  private val thread = HandlerThread("projection").apply { start() }
  private val handler = Handler(thread.looper)
  private val displays = context.getSystemService(DisplayManager::class.java)
  private val keyguard = context.getSystemService(KeyguardManager::class.java)

  @Volatile private var ingest: AppPhoneLink.IngestChannel? = null
  @Volatile private var codec: MediaCodec? = null
  @Volatile private var generation = 0 // invalidates a drain from a prior codec
  @Volatile private var ended = false
  private var virtualDisplay: VirtualDisplay? = null
  private var surface: Surface? = null

  // Written by the drain thread when the codec emits its config.
  @Volatile private var csd: ByteArray? = null

  // Set while the next frame sent must be a keyframe.
  @Volatile private var needKey = true

  private var drain: Thread? = null

  // ── projection + encoder ──

  private val projectionCallback = object : MediaProjection.Callback() {
    override fun onStop() {
      // Reported as "locked" when the projection stops while the keyguard is up.
      handler.post { finish(if (keyguard.isKeyguardLocked) "locked" else "stopped", true) }
    }
  }

  /**
   * Carries out the session's verdict on the encoder and the virtual display.
   */
  private fun apply(action: EncoderAction) = when (action) {
    EncoderAction.NONE -> Unit
    EncoderAction.KEYFRAME -> {
      needKey = true
      sendConfig()
      requestKeyframe(force = true)
    }
    EncoderAction.PAUSE -> {
      // Detaching the surface stops the virtual display from feeding the encoder; the codec stays
      // configured so RESUME only has to reattach it.
      virtualDisplay?.surface = null
      onChanged(false)
    }
    EncoderAction.RESUME -> {
      virtualDisplay?.surface = surface
      // Frames after a pause need a fresh keyframe; force bypasses the one-second request
      // throttle.
      needKey = true
      sendConfig()
      requestKeyframe(force = true)
      onChanged(true)
    }
  }

  /**
   * A display can change on rotation, so the virtual display and the encoder
   * are resized with it.
   */
  private val displayListener = object : DisplayManager.DisplayListener {
    override fun onDisplayChanged(displayId: Int) {
      // The `ended` check drops a change that was queued before finish() unregistered the
      // listener.
      if (displayId != Display.DEFAULT_DISPLAY || ended) return
      reconfigure()
    }
    override fun onDisplayAdded(displayId: Int) {}
    override fun onDisplayRemoved(displayId: Int) {}
  }

  private fun reconfigure() {
    val display = ScreenMetrics.displayInfo(context)
    val size = session.displayChanged(display) ?: return
    val virtualDisplay = this.virtualDisplay ?: return
    // Captured before teardown: the new surface is attached only if the share was live, so a
    // paused share stays paused across a resize.
    val wasLive = session.isLive
    try {
      // Detach the surface before the codec that owns it is stopped.
      virtualDisplay.surface = null
      stopCodec()
      // startCodec replaces `surface` with the new codec's input surface, which is the one
      // reattached below.
      startCodec(size)
      virtualDisplay.resize(size.width, size.height, display.densityDpi)
      if (wasLive) virtualDisplay.surface = surface
      // A config travels first; a client cannot draw a frame it has no
      // configuration for.
      needKey = true
      sendConfig()
      if (wasLive) requestKeyframe(force = true)
    } catch (e: Exception) {
      // A failed reconfigure ends the share.
      Log.w(TAG, "reconfigure failed: ${e.javaClass.simpleName}: ${e.message}")
      finish("error", true)
    }
  }

  /**
   * The input surface is created after configure() and before start(), the only window MediaCodec
   * allows for it.
   */
  private fun startCodec(size: VideoSize) {
    // Baseline profile first; the encoder's default profile as a fallback.
    val codec = configure(size, baseline = true)
      ?: configure(size, baseline = false)
      ?: error("No H.264 encoder for ${size.width}x${size.height}")
    // Stored before anything below can throw, so stopCodec releases the codec and its surface.
    this.codec = codec
    surface = codec.createInputSurface()
    // Cleared before the drain starts, so a config from the previous codec is
    // never prefixed to this one's keyframes.
    csd = null
    codec.start()
    // The drain captures this value; stopCodec bumps it again, which ends the loop at its next
    // check.
    val generation = ++this.generation
    drain = Thread({ drainLoop(codec, generation) }, "projection-out").apply {
      // Daemon, so a drain that never exits cannot keep the process alive.
      isDaemon = true
      start()
    }
  }

  /**
   * Returns null on any failure, releasing a half-configured codec, so startCodec can try the next
   * profile.
   */
  private fun configure(size: VideoSize, baseline: Boolean): MediaCodec? {
    val codec = try {
      MediaCodec.createEncoderByType(MIME)
    } catch (_: Exception) {
      return null
    }
    val format = MediaFormat.createVideoFormat(MIME, size.width, size.height)
      .apply {
        // Input comes from the codec's own Surface.
        setInteger(
          MediaFormat.KEY_COLOR_FORMAT,
          MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
        )
        setInteger(MediaFormat.KEY_BIT_RATE, bitRate(size))
        setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        // Ten seconds between scheduled keyframes; joiners and losses get one sooner through
        // requestKeyframe.
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)
        // Static screens produce no frames; repeat the last one after 100 ms so
        // output keeps flowing.
        setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000L) // microseconds
        if (baseline) {
          setInteger(
            MediaFormat.KEY_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
          )
        }
      }
    return try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec
    } catch (_: Exception) {
      codec.release()
      null
    }
  }

  private fun stopCodec() {
    // Bumping `generation` tells the running drain loop to exit.
    val codec = this.codec ?: return
    this.codec = null
    // The codec is cleared and the generation bumped first, so frames still draining are not
    // matched to a codec being torn down.
    generation++
    try { codec.signalEndOfInputStream() } catch (_: Exception) {}
    // Bounded, so a wedged drain cannot hold the share open.
    try { drain?.join(500) } catch (_: InterruptedException) {}
    drain = null
    try { codec.stop() } catch (_: Exception) {}
    try { codec.release() } catch (_: Exception) {}
    // The surface is released only after its codec is released.
    surface?.release()
    surface = null
  }

  private fun drainLoop(c: MediaCodec, gen: Int) {
    val info = MediaCodec.BufferInfo()
    try {
      while (gen == generation) {
        // A 100 ms timeout makes the loop recheck `generation` even when no output arrives;
        // negative indexes carry no buffer and are skipped.
        val index = c.dequeueOutputBuffer(info, 100_000L)
        if (index < 0) continue
        val buffer = c.getOutputBuffer(index)
        if (buffer != null && info.size > 0) {
          // Copied out because the buffer goes back to the codec at releaseOutputBuffer.
          val data = ByteArray(info.size)
          buffer.position(info.offset)
          buffer.limit(info.offset + info.size)
          buffer.get(data)
          if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            // Held rather than sent; it is prefixed to later keyframes that lack an SPS.
            csd = data
          } else {
            onAccessUnit(
              data,
              isKeyframe = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0,
            )
          }
        }
        // Released even when the buffer was unusable, or the codec stalls.
        c.releaseOutputBuffer(index, false)
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
      }
    } catch (_: IllegalStateException) {
      // The codec was stopped underneath a blocking dequeue.
    }
  }

  private fun onAccessUnit(accessUnit: ByteArray, isKeyframe: Boolean) {
    if (!session.isLive) return
    // Runs on the drain thread; the request is posted so `lastKeyRequestAt` is only touched on the
    // handler thread.
    if (needKey && !isKeyframe) {
      // A non-keyframe here cannot be decoded, so ask for a keyframe — throttled,
      // not on every frame.
      handler.post { requestKeyframe(force = false) }
      return
    }
    var au = accessUnit
    if (isKeyframe && !startsWithSps(au)) {
      // An encoder whose csd arrived as codec-config rather than inside the
      // keyframe: every joiner needs the SPS alongside the IDR.
      au = (csd ?: ByteArray(0)) + accessUnit
    }
    // A missing ingest channel counts as a failed send.
    val sent = ingest?.send(BroadcastPacket.frame(au)) == true
    if (!sent) {
      // A lost frame leaves later deltas decoding against the wrong reference,
      // so a keyframe is owed again.
      needKey = true
      handler.post { requestKeyframe(force = false) }
      return
    }
    // Cleared only once a keyframe has actually been sent.
    if (isKeyframe) needKey = false
  }

  private var lastKeyRequestAt = 0L

  private fun requestKeyframe(force: Boolean) {
    val now = SystemClock.uptimeMillis()
    // With a 1000 ms gap: a request at 1000 ms, then one at 1500 ms is dropped and one at 2000 ms
    // goes through.
    if (!force && now - lastKeyRequestAt < KEY_REQUEST_GAP_MS) return
    lastKeyRequestAt = now
    try {
      codec?.let {
        val params = Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }
        it.setParameters(params)
      }
    } catch (_: Exception) {
      // The codec may be mid-teardown; the request has nowhere to go.
    }
  }

  // ── ingest callbacks ──

  private val ingestListener = object : AppPhoneLink.IngestListener {
    override fun onReady() {
      handler.post {
        if (ended) return@post
        // The config goes out before the status so the client can set up first.
        sendConfig()
        send(BroadcastPacket.status(true))
      }
    }

    override fun onClosed() {
      handler.post {
        if (ended) return@post
        // A dead link does not end the share by itself; the session decides.
        apply(session.ingestLost(now()))
      }
    }

    override fun onControl(type: String) {
      handler.post {
        if (ended) return@post
        apply(session.control(type, now()))
      }
    }

    override fun onFatal(message: String) {
      // No ended packet is sent over a link that reported a fatal error.
      handler.post { finish("revoked", false) }
    }
  }

  /**
   * Starts the share on the projection thread.
   */
  fun start() {
    handler.post {
      try {
        begin()
      } catch (e: Exception) {
        Log.w(TAG, "share failed to start: ${e.javaClass.simpleName}: ${e.message}")
        finish("error", true)
      }
    }
  }

  private fun begin() {
      // Registered before createVirtualDisplay; recent platform releases throw if a projection is
      // captured without a callback.
      projection.registerCallback(projectionCallback, handler)
      val display = ScreenMetrics.displayInfo(context)
      val size = session.start(display, now())
      startCodec(size)
      // Created with a null surface, so nothing is captured until RESUME attaches the codec's
      // surface.
      virtualDisplay = projection.createVirtualDisplay(
        "zalvevex-share",
        size.width,
        size.height,
        display.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        null,
        null,
        handler,
      )
      displays.registerDisplayListener(displayListener, handler)
      // Opened last, once the codec and virtual display exist for onReady's config.
      ingest = ingestOpener(ingestListener)
      // The heartbeat checks the idle timeout and sends a status every two seconds.
      handler.postDelayed(heartbeat, ScreenShareSession.TICK_MS)
      // A share starts not live; only a RESUME reports it live.
      onChanged(false)
  }

  private val heartbeat = object : Runnable {
    override fun run() {
      if (ended) return
      if (session.shouldStopForIdle(now())) {
        finish("idle", true)
        return
      }
      send(BroadcastPacket.status(true))
      handler.postDelayed(this, ScreenShareSession.TICK_MS)
    }
  }

  /** Ends the share. Hops to the owning thread. */
  fun end(reason: String) {
    // Already on the owning thread, finish runs at once instead of being queued.
    if (Looper.myLooper() == thread.looper) finish(reason, sendEnded = true)
    else handler.post { finish(reason, sendEnded = true) }
  }

  private fun send(packet: ByteArray) {
    ingest?.send(packet)
  }

  private fun sendConfig() {
    val size = session.video ?: return
    send(BroadcastPacket.config(size.width, size.height, 1.0, 0))
  }

  private fun finish(reason: String, sendEnded: Boolean) {
    // Idempotent: every ending path funnels here, and only the first reason counts.
    if (ended) return
    ended = true
    handler.removeCallbacks(heartbeat)
    session.stop(reason)
    ingest?.finish(if (sendEnded) BroadcastPacket.ended(reason) else null)
    ingest = null
    try {
      displays.unregisterDisplayListener(displayListener)
    } catch (_: Exception) {}
    try {
      virtualDisplay?.release()
    } catch (_: Exception) {}
    virtualDisplay = null
    // After the virtual display is released, so nothing still writes into the surface stopCodec
    // releases.
    stopCodec()
    try {
      projection.unregisterCallback(projectionCallback)
    } catch (_: Exception) {}
    try {
      projection.stop()
    } catch (_: Exception) {}
    try {
      onEnded(reason)
    } catch (_: Exception) {}
    // Posts made after this, including drain-thread keyframe requests, are never run.
    thread.quitSafely()
  }

  /**
   * Wall-clock time for the session; the keyframe throttle uses uptime instead.
   */
  private fun now() = System.currentTimeMillis()

  companion object {
    private const val TAG = "Projection"
    private const val MIME = "video/avc"
    private const val FRAME_RATE = 30
    private const val KEY_REQUEST_GAP_MS = 1000L

    // Width × height × frame rate / 10, clamped to 1–4 Mbit/s.
    fun bitRate(size: VideoSize): Int =
      ((size.width.toLong() * size.height * FRAME_RATE) / 10)
        .coerceIn(1_000_000L, 4_000_000L)
        .toInt()

    /** True when an access unit already leads with an SPS NAL, so no csd prefix is needed. */
    fun startsWithSps(au: ByteArray): Boolean {
      // The four-byte start code is tested first; the size checks guarantee a byte after it.
      val start = when {
        au.size > 4 && au[0] == 0.toByte() && au[1] == 0.toByte() &&
          au[2] == 0.toByte() && au[3] == 1.toByte() -> 4
        au.size > 3 && au[0] == 0.toByte() && au[1] == 0.toByte() && au[2] == 1.toByte() -> 3
        else -> return false
      }
      // The low five bits are the H.264 NAL type; 7 is SPS, e.g. 0x67 & 0x1F = 7.
      return (au[start].toInt() and 0x1F) == 7
    }
  }
}
