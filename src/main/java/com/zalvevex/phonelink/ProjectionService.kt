package com.zalvevex.phonelink

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Foreground service that holds the `MediaProjection` of a screen share and
 * runs the [ProjectionEncoder] for it.
 *
 * A remote command becomes a [ScreenShareSession] transition, and the encoder
 * makes the matching platform-API calls. The notification shows that a capture
 * is running.
 */
class ProjectionService : Service() {
  /**
   * Non-null only while a share runs; cleared by onEncoderEnded.
   */
  private var encoder: ProjectionEncoder? = null

  /**
   * Ends the share when the device shuts down.
   */
  private var shutdownRegistered = false
  private val shutdown = object : android.content.BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      end("shutdown")
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    AppLink.init(this)
    if (intent == null) {
      // Nothing to act on; stop unless a share is already running.
      if (encoder == null) stopSelf()
      return START_NOT_STICKY
    }
    if (intent.action == ACTION_STOP) {
      end("stopped")
      return START_NOT_STICKY
    }
    if (intent.action != ACTION_START) {
      if (encoder == null) stopSelf()
      return START_NOT_STICKY
    }

    // Promote to the foreground before touching MediaProjection. The start can
    // be refused, which ends the share here.
    val notification = ShareNotifications.sharing(this, false)
    try {
      if (Build.VERSION.SDK_INT >= 29) {
        // Called before getMediaProjection, as the platform requires a media-projection foreground
        // service first.
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (e: Exception) {
      Log.w(TAG, "startForeground refused: ${e.javaClass.simpleName}: ${e.message}")
      AppLink.consentDenied()
      stopSelf()
      return START_NOT_STICKY
    }

    // A repeated start leaves the running encoder and its projection in place.
    if (encoder != null) return START_NOT_STICKY

    // RESULT_CANCELED as default means a missing code yields no projection, handled as denied
    // consent.
    val resultCode = intent.getIntExtra(EXTRA_CODE, Activity.RESULT_CANCELED)
    @Suppress("DEPRECATION")
    val data = if (Build.VERSION.SDK_INT >= 33) {
      intent.getParcelableExtra(EXTRA_DATA, Intent::class.java)
    } else {
      intent.getParcelableExtra<Intent>(EXTRA_DATA)
    }

    val projection = data?.let {
      try {
        getSystemService(MediaProjectionManager::class.java)
          .getMediaProjection(resultCode, it)
      } catch (e: Exception) {
        Log.w(TAG, "getMediaProjection failed: ${e.javaClass.simpleName}: ${e.message}")
        null
      }
    }
    if (projection == null) {
      AppLink.consentDenied()
      stopSelf()
      return START_NOT_STICKY
    }

    // Set before the encoder exists, so stopShare can reach this instance during startup.
    current = this
    // Registered at runtime for the lifetime of the share.
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(
        shutdown,
        IntentFilter(Intent.ACTION_SHUTDOWN),
        Context.RECEIVER_NOT_EXPORTED,
      )
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      registerReceiver(shutdown, IntentFilter(Intent.ACTION_SHUTDOWN))
    }
    // unregisterReceiver throws for a receiver that is not registered, so onDestroy checks this
    // flag.
    shutdownRegistered = true

    encoder = ProjectionEncoder(
      context = this,
      projection = projection,
      session = AppLink.session,
      ingestOpener = { listener -> AppLink.link.openIngest(listener) },
      onChanged = { live -> onShareChanged(live) },
      onEnded = { reason -> onEncoderEnded(reason) },
    ).also { it.start() }
    return START_NOT_STICKY
  }

  private fun onShareChanged(live: Boolean) {
    try {
      getSystemService(NotificationManager::class.java)
        .notify(NOTIFICATION_ID, ShareNotifications.sharing(this, live))
    } catch (_: SecurityException) {
      // Notifications not permitted: the update is skipped.
    }
    AppLink.shareStateChanged()
  }

  fun end(reason: String) {
    val enc = encoder
    if (enc == null) {
      stopSelf()
      return
    }
    enc.end(reason)
  }

  private fun onEncoderEnded(reason: String) {
    Log.i(TAG, "share ended: $reason")
    // Runs on the encoder's thread, from finish().
    encoder = null
    // Only this instance clears `current`, never a newer one.
    if (current === this) current = null
    AppLink.shareStateChanged()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    // end() only posts; the share finishes on the encoder's thread after the service is destroyed.
    encoder?.end("stopped")
    encoder = null
    if (current === this) current = null
    if (shutdownRegistered) {
      try {
        unregisterReceiver(shutdown)
      } catch (_: Exception) {}
      shutdownRegistered = false
    }
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val TAG = "Projection"
    private const val ACTION_START = "com.zalvevex.phonelink.action.SHARE_START"
    private const val ACTION_STOP = "com.zalvevex.phonelink.action.SHARE_STOP"
    private const val EXTRA_CODE = "result_code"
    private const val EXTRA_DATA = "result_data"
    private const val NOTIFICATION_ID = ShareNotifications.ID_SHARING

    /** The running service instance, if any. */
    @Volatile private var current: ProjectionService? = null

    /** Starts the share with the result of the projection consent. */
    fun start(context: Context, resultCode: Int, data: Intent) {
      val intent = Intent(context, ProjectionService::class.java)
        .setAction(ACTION_START)
        .putExtra(EXTRA_CODE, resultCode)
        .putExtra(EXTRA_DATA, data)
      try {
        // This throws when the app may not start a foreground service now; that is reported as
        // denied consent.
        context.startForegroundService(intent)
      } catch (e: Exception) {
        Log.w(TAG, "could not start the share: ${e.javaClass.simpleName}: ${e.message}")
        AppLink.consentDenied()
      }
    }

    fun stopIntent(context: Context): Intent =
      Intent(context, ProjectionService::class.java).setAction(ACTION_STOP)

    /**
     * Stop whatever is running. When the service instance exists it is asked for a
     * clean end; when it is gone but the session still says "on", the session is
     * stopped directly.
     */
    fun stopShare(context: Context, reason: String) {
      val running = current
      if (running != null) {
        running.end(reason)
      } else if (AppLink.session.isOn) {
        // With no service left, no encoder remains to clean up, so only the session is stopped.
        AppLink.session.stop(reason)
      }
    }
  }
}
