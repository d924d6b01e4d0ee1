// The start's part for screen capture: the system's "Start recording?" dialog, answered "Start now"
// as the phone's user, and the capture token the system hands the app with it.
package com.zalvevex.host

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import org.robolectric.Shadows.shadowOf

/** The system's side of one capture grant: valid until stopped, when the app's callback hears it. */
class HostProjection : IMediaProjection.Stub() {
    private val callbacks = ArrayList<IMediaProjectionCallback>()
    private var task = -1
    private var cookie: ActivityOptions.LaunchCookie? = null

    override fun start(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun stop() { callbacks.toList().forEach { it.onStop() } }
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
    override fun getLaunchCookie() = cookie
    override fun getTaskId() = task
    override fun setLaunchCookie(c: ActivityOptions.LaunchCookie?) { cookie = c }
    override fun setTaskId(id: Int) { task = id }
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}

    companion object {
        /** The consent dialog answered: RESULT_OK with a fresh grant, to the activity that asked. */
        fun answer(requester: Activity, request: Intent): HostProjection {
            val grant = HostProjection()
            val data = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, grant.asBinder())
            shadowOf(requester).receiveResult(request, Activity.RESULT_OK, data)
            println("(system: \"Start recording?\" answered Start now)")
            return grant
        }
    }
}
