package com.zalvevex.phonelink

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.zalvevex.phonelink.core.AppInfo
import com.zalvevex.phonelink.core.Bounds
import com.zalvevex.phonelink.core.DeviceOps
import com.zalvevex.phonelink.core.PetNotice
import com.zalvevex.phonelink.core.PetNoticeGate
import com.zalvevex.phonelink.core.RpcException
import com.zalvevex.phonelink.core.Screenshot
import com.zalvevex.phonelink.core.UiNode
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The accessibility service. While Android keeps it connected, its [Ops] is the one live handle
 * that [ServerController.ops] and [AppLink.ops] expose; it is cleared on unbind.
 */
class PhoneLinkAccessibilityService : AccessibilityService() {

    /** What the server and the screen share may read and do on this phone. */
    inner class Ops : DeviceOps {
        override fun screen(): Bounds = resources.displayMetrics.let { Bounds(0, 0, it.widthPixels, it.heightPixels) }

        override fun nodes(): List<UiNode> {
            val out = ArrayList<UiNode>()
            val wins = try { windows } catch (_: Exception) { emptyList<AccessibilityWindowInfo>() }
            if (wins.isEmpty()) {
                rootInActiveWindow?.let { walk(it, 0, out) }
                return out
            }
            for (w in wins) {
                val r = Rect().also { w.getBoundsInScreen(it) }
                val title = w.title?.toString()
                out += UiNode(
                    depth = 0, className = "android.view.Window", label = title ?: "", value = null,
                    text = title, contentDesc = null, hint = null, resourceId = null,
                    packageName = w.root?.packageName?.toString(), windowType = windowType(w.type),
                    bounds = Bounds(r.left, r.top, r.right, r.bottom), focused = w.isFocused,
                )
                w.root?.let { walk(it, 1, out) }
            }
            return out
        }

        /** Tap at display pixels. */
        override fun tap(x: Float, y: Float): Boolean = swipe(x, y, x, y, TAP_MS)

        /** Drag from one point to another over [durationMs]. */
        override fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, durationMs: Long): Boolean {
            val path = Path().apply { moveTo(x1, y1); lineTo(x2, y2) }
            val gesture = GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs.coerceAtLeast(1)))
                .build()
            return dispatchGesture(gesture, null, null)
        }

        /** Sets the focused field's text; false when no editable field has focus. */
        override fun typeText(text: String): Boolean {
            val field = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
            if (!field.isEditable) return false
            // An empty field reports its hint as its text.
            val now = if (field.isShowingHintText) "" else field.text?.toString().orEmpty()
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, now + text)
            }
            return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        }

        override fun press(key: String): Boolean = when (key) {
            "back" -> performGlobalAction(GLOBAL_ACTION_BACK)
            "home" -> performGlobalAction(GLOBAL_ACTION_HOME)
            "recents" -> performGlobalAction(GLOBAL_ACTION_RECENTS)
            else -> false
        }

        /** The system's capture of the default display, as PNG. */
        override fun screenshot(): Screenshot {
            val done = CountDownLatch(1)
            var shot: Screenshot? = null
            var failure = 0
            takeScreenshot(Display.DEFAULT_DISPLAY, { it.run() }, object : TakeScreenshotCallback {
                override fun onSuccess(result: ScreenshotResult) {
                    val hw = Bitmap.wrapHardwareBuffer(result.hardwareBuffer, result.colorSpace)
                    val bitmap = hw?.copy(Bitmap.Config.ARGB_8888, false)
                    result.hardwareBuffer.close()
                    if (bitmap != null) {
                        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        shot = Screenshot(png.toByteArray(), "png", bitmap.width, bitmap.height)
                    }
                    done.countDown()
                }

                override fun onFailure(errorCode: Int) {
                    failure = errorCode
                    done.countDown()
                }
            })
            done.await(SCREENSHOT_WAIT_S, TimeUnit.SECONDS)
            return shot ?: throw RpcException.typed("screenshot_failed", "The phone didn't capture the screen (error $failure).")
        }

        override fun apps(): List<AppInfo> = packageManager
            .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.applicationInfo }.distinctBy { it.packageName }
            .map { AppInfo(it.packageName, packageManager.getApplicationLabel(it).toString(), it.flags and ApplicationInfo.FLAG_SYSTEM != 0) }
            .sortedBy { it.label.lowercase() }

        override fun launch(packageName: String): Boolean {
            val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return false
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        }
    }

    // Error help: one gate for the service's life, so its cooldown and seen lines hold across events.
    private val gate by lazy { PetNoticeGate(PetOfferPrefs.settings(this), ownPackage = packageName) }

    private fun walk(n: AccessibilityNodeInfo, depth: Int, out: MutableList<UiNode>) {
        val r = Rect().also { n.getBoundsInScreen(it) }
        val text = n.text?.toString()
        val desc = n.contentDescription?.toString()
        val stateful = n.isEditable || n.isCheckable
        out += UiNode(
            depth = depth, className = n.className?.toString() ?: "android.view.View",
            label = desc ?: text ?: "", value = if (stateful) text else null, text = text,
            contentDesc = desc, hint = n.hintText?.toString(), resourceId = n.viewIdResourceName,
            packageName = n.packageName?.toString(), windowType = null,
            bounds = Bounds(r.left, r.top, r.right, r.bottom),
            clickable = n.isClickable, longClickable = n.isLongClickable, editable = n.isEditable,
            focused = n.isFocused, scrollable = n.isScrollable, checkable = n.isCheckable,
            checked = n.isChecked, selected = n.isSelected, enabled = n.isEnabled,
            password = n.isPassword, visibleToUser = n.isVisibleToUser,
        )
        for (i in 0 until n.childCount) n.getChild(i)?.let { walk(it, depth + 1, out) }
    }

    private fun windowType(type: Int): String = when (type) {
        AccessibilityWindowInfo.TYPE_APPLICATION -> "application"
        AccessibilityWindowInfo.TYPE_INPUT_METHOD -> "input_method"
        AccessibilityWindowInfo.TYPE_SYSTEM -> "system"
        AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY -> "accessibility_overlay"
        AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER -> "split_screen_divider"
        else -> "other"
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        ServerController.init(this)
        ServerController.ops = Ops()
        ServerController.notifyChanged()
        AppLink.shareStateChanged()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        release()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun release() {
        if (ServerController.ops == null) return
        ServerController.ops = null
        ServerController.notifyChanged()
        AppLink.shareStateChanged()
    }

    /**
     * Error help: a window of another app that shows an error line gets an offer, unless the gate
     * says the app is never read, muted or just offered. Password, secure and editable nodes are
     * never read.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return
        val settings = PetOfferPrefs.settings(this)
        if (!settings.watching) return
        val pkg = event.packageName?.toString() ?: return
        val app = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Exception) {
            null
        }
        if (gate.blockReason(app, pkg) != null) return
        val now = System.currentTimeMillis()
        if (!gate.shouldRead("$pkg:${event.windowId}", now)) return
        val root = event.source ?: rootInActiveWindow ?: return
        val nodes = ArrayList<UiNode>().also { walk(root, 0, it) }
        val text = PetNotice.textOf(nodes, settings.maxTextChars)
        val trigger = PetNotice.match(text, PetNotice.isDialogClass(event.className?.toString()), settings.maxTextChars) ?: return
        if (!gate.allowOffer(pkg, trigger.line, now)) return
        val url = PetNotice.fixItUrl(PetNotice.systemDialogApp(trigger.line) ?: app, pkg, trigger, text)
        Notifications.showPetOffer(this, url, muteEntry = pkg, timeoutMs = settings.cooldownMs)
    }

    override fun onInterrupt() {}

    private companion object {
        const val TAP_MS = 50L
        const val SCREENSHOT_WAIT_S = 5L
    }
}
