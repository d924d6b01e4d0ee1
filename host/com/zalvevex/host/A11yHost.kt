// The start's accessibility part: what Android gives an accessibility service and Robolectric's
// shadows lack. The screen's windows as AccessibilityNodeInfo, the service's gestures played as touches,
// the screen captured for takeScreenshot, other apps' windows (`app` command) and installed apps.
package com.zalvevex.host

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.PathMeasure
import android.graphics.Rect
import android.hardware.HardwareBuffer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.EditText
import com.zalvevex.phonelink.PhoneLinkAccessibilityService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.shadow.api.Shadow
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

/** takeScreenshot: the window on top, drawn as the system would capture it. */
@Implements(AccessibilityService::class)
class HostAccessibilityService : ShadowAccessibilityService() {
    @Implementation
    override fun takeScreenshot(displayId: Int, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) {
        Handler(Looper.getMainLooper()).post {
            val root = A11yHost.screenView() ?: return@post executor.execute { callback.onFailure(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR) }
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val buffer = HardwareBuffer.create(bitmap.width, bitmap.height, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
            HostBitmap.captured[buffer] = bitmap
            val result = AccessibilityService.ScreenshotResult(buffer, ColorSpace.get(ColorSpace.Named.SRGB), SystemClock.elapsedRealtimeNanos())
            executor.execute { callback.onSuccess(result) }
        }
    }
}

/** Bitmap.wrapHardwareBuffer answers with the bitmap drawn for a capture's buffer; the rest as Robolectric draws. */
@Implements(value = Bitmap::class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class HostBitmap : ShadowNativeBitmap() {
    companion object {
        val captured: MutableMap<HardwareBuffer, Bitmap> = java.util.concurrent.ConcurrentHashMap()

        @JvmStatic
        @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap? = captured.remove(buffer)
    }
}

/** findFocus over the node tree the host builds (the framework asks the app's process). */
@Implements(AccessibilityNodeInfo::class)
class HostNodeInfo : ShadowAccessibilityNodeInfo() {
    @org.robolectric.annotation.RealObject
    private lateinit var real: AccessibilityNodeInfo

    @Implementation
    fun findFocus(focus: Int): AccessibilityNodeInfo? {
        if (real.isFocused) return real
        for (i in 0 until real.childCount) real.getChild(i)?.findFocus(focus)?.let { return it }
        return null
    }
}

/** The accessibility side of the phone the start plays. */
class A11yHost(private val app: Context, private val top: () -> Activity?, private val back: () -> Unit) {
    private var service: ServiceController<PhoneLinkAccessibilityService>? = null
    private var gestures = 0
    private var globals = 0
    private var windowIds = 100
    // A window of another app shown over the app's own (`app`), until `back`.
    private var foreign: AccessibilityNodeInfo? = null

    init {
        // A few other apps with launcher entries, as on any phone.
        for ((pkg, label) in listOf("com.example.notes" to "Notes", "com.example.maps" to "Maps", "com.example.camera" to "Camera")) {
            installed(pkg, label)
        }
    }

    private fun installed(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; name = label }
        })
        val main = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter("android.intent.action.MAIN").apply { addCategory("android.intent.category.LAUNCHER") })
    }

    /** `accessibility on|off`: the user turns the service on or off in Settings. */
    fun command(arg: String) {
        val name = "${app.packageName}/${PhoneLinkAccessibilityService::class.java.name}"
        if (arg == "on" && service == null) {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, name)
            service = Robolectric.buildService(PhoneLinkAccessibilityService::class.java).create().also {
                AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
            }
            gestures = 0
            globals = 0
            refresh()
        } else if (arg == "off") {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
            service?.get()?.onUnbind(null)
            service?.destroy()
            service = null
        }
        println("accessibility: ${if (service != null) "on" else "off"}")
    }

    /** Another app's activity was started: its (empty) window comes to the front. */
    fun opened(pkg: String) {
        foreign = window(pkg)
        refresh()
        val label = runCatching { app.packageManager.getApplicationLabel(app.packageManager.getApplicationInfo(pkg, 0)) }.getOrDefault(pkg)
        println("($label opens)")
    }

    private fun window(pkg: String) = AccessibilityNodeInfo.obtain().apply {
        packageName = pkg
        className = "android.app.AlertDialog"
        setBoundsInScreen(Rect(0, 0, 1080, 600))
        isVisibleToUser = true
    }

    /** `app PACKAGE LABEL TEXT…`: another app shows a window with that text. */
    fun showApp(args: String) {
        val (pkg, label, text) = args.split(Regex("\\s+"), limit = 3).let { Triple(it[0], it[1], it.getOrElse(2) { "" }.trim('"')) }
        if (runCatching { app.packageManager.getApplicationInfo(pkg, 0) }.isFailure) installed(pkg, label)
        val window = window(pkg)
        val line = AccessibilityNodeInfo.obtain().apply {
            packageName = pkg
            className = "android.widget.TextView"
            this.text = text
            setBoundsInScreen(Rect(40, 200, 1040, 300))
            isVisibleToUser = true
        }
        shadowOf(window).addChild(line)
        foreign = window
        refresh()
        // Each window the app shows is a new window.
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            className = "android.app.AlertDialog"
            setWindowId(++windowIds)
        }
        service?.get()?.onAccessibilityEvent(event) ?: return println("(accessibility is off: no app reads it)")
        println("$label shows \"$text\"")
    }

    /** Back closes another app's window first. */
    fun back(): Boolean {
        if (foreign == null) return false
        foreign = null
        refresh()
        return true
    }

    /** After the screen changed: the service's gestures touch the screen, then it sees the windows now showing. */
    fun refresh() {
        val svc = service?.get() ?: return
        val shadow = Shadow.extract<ShadowAccessibilityService>(svc)
        val done = shadow.gesturesDispatched
        while (gestures < done.size) play(done[gestures++].description())
        // Back does what the phone's back button does; home and recents leave the screen as it is here.
        val pressed = shadow.globalActionsPerformed
        while (globals < pressed.size) if (pressed[globals++] == AccessibilityService.GLOBAL_ACTION_BACK) back.invoke() else println("(key ${pressed[globals - 1]})")
        val root = foreign ?: screenView()?.let { node(it) }
        shadow.setRootInActiveWindow(root)
        shadow.setWindows(listOfNotNull(root?.let { r ->
            AccessibilityWindowInfo.obtain().also { w ->
                val sw = shadowOf(w)
                sw.setRoot(r)
                sw.setType(AccessibilityWindowInfo.TYPE_APPLICATION)
                sw.setTitle(if (foreign != null) r.packageName else top()?.title)
                sw.setBoundsInScreen(Rect().also { r.getBoundsInScreen(it) })
                sw.setActive(true)
                sw.setFocused(true)
            }
        }))
    }

    /** A stroke becomes the touch events a finger makes on the screen's view. */
    private fun play(g: android.accessibilityservice.GestureDescription) {
        val view = screenView() ?: return
        val stroke = g.getStroke(0)
        val measure = PathMeasure(stroke.path, false)
        val pos = FloatArray(2)
        // A tap's path has no length: its one point is where its bounds are.
        val at = android.graphics.RectF().also { stroke.path.computeBounds(it, true) }
        val t0 = SystemClock.uptimeMillis()
        val steps = 8
        for (i in 0..steps) {
            if (!measure.getPosTan(measure.length * i / steps, pos, null)) { pos[0] = at.left; pos[1] = at.top }
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; steps -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val e = MotionEvent.obtain(t0, t0 + stroke.duration * i / steps, action, pos[0], pos[1], 0)
            view.dispatchTouchEvent(e)
            e.recycle()
        }
        println("(touch ${if (measure.length < 1) "tap" else "swipe"} at ${pos[0].toInt()},${pos[1].toInt()})")
    }

    /** A view and its children as the framework describes them to an accessibility service. */
    private fun node(v: View): AccessibilityNodeInfo {
        val info = AccessibilityNodeInfo.obtain(v)
        v.onInitializeAccessibilityNodeInfo(info)
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        info.setBoundsInScreen(Rect(at[0], at[1], at[0] + v.width, at[1] + v.height))
        info.packageName = app.packageName
        info.isVisibleToUser = v.isShown
        if (v is EditText) {
            shadowOf(info).setOnPerformActionListener { action, args: Bundle? ->
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                    // The framework hands the action to the app's main thread, where its views change.
                    val set = FutureTask { v.setText(args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)) }
                    if (Looper.myLooper() == Looper.getMainLooper()) set.run() else Handler(Looper.getMainLooper()).post(set)
                    set.get()
                    true
                } else false
            }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) {
            val c = v.getChildAt(i)
            if (c.visibility == View.VISIBLE) shadowOf(info).addChild(node(c))
        }
        return info
    }

    companion object {
        /** What shows on the screen: a dialog over the top activity, or its window. */
        @Volatile var screenView: () -> View? = { null }
    }
}
