package com.zalvevex.phonelink

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.zalvevex.phonelink.core.Bounds
import com.zalvevex.phonelink.core.UiNode

/**
 * The accessibility service. While Android keeps it connected, its [Ops] is the one live handle
 * that [ServerController.ops] and [AppLink.ops] expose; it is cleared on unbind.
 */
class PhoneLinkAccessibilityService : AccessibilityService() {

    /** What the server and the screen share may read and do on this phone. */
    inner class Ops {
        /** The screen in pixels. */
        fun screen(): Bounds = resources.displayMetrics.let { Bounds(0, 0, it.widthPixels, it.heightPixels) }

        /** Every window, then its views, as one flat depth-first list. */
        fun nodes(): List<UiNode> {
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
        fun tap(x: Float, y: Float): Boolean = swipe(x, y, x, y, TAP_MS)

        /** Drag from one point to another over [durationMs]. */
        fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, durationMs: Long): Boolean {
            val path = Path().apply { moveTo(x1, y1); lineTo(x2, y2) }
            val gesture = GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs.coerceAtLeast(1)))
                .build()
            return dispatchGesture(gesture, null, null)
        }

        /** Sets the focused field's text; false when no editable field has focus. */
        fun typeText(text: String): Boolean {
            val field = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
            if (!field.isEditable) return false
            val now = field.text?.toString().orEmpty()
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, now + text)
            }
            return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        }

        /** One of [AccessibilityService]'s GLOBAL_ACTION_* (back, home, recents). */
        fun global(action: Int): Boolean = performGlobalAction(action)
    }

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

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    private companion object {
        const val TAP_MS = 50L
    }
}
