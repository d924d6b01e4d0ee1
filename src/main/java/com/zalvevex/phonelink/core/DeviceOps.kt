package com.zalvevex.phonelink.core

/**
 * What the accessibility service lets the RPC methods read and do on this phone. Android-free, so the
 * dispatcher stays testable; [ServerHooks.device] hands it over while the service is connected.
 */
interface DeviceOps {
    /** The screen in pixels. */
    fun screen(): Bounds

    /** Every window, then its views, as one flat depth-first list. */
    fun nodes(): List<UiNode>

    fun tap(x: Float, y: Float): Boolean

    fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, durationMs: Long): Boolean

    /** Types into the focused field; false when no editable field has focus. */
    fun typeText(text: String): Boolean

    /** `back`, `home` or `recents`; false for any other key. */
    fun press(key: String): Boolean

    /** The screen as the system captures it. */
    @Throws(RpcException::class)
    fun screenshot(): Screenshot

    /** Apps with a launcher entry. */
    fun apps(): List<AppInfo>

    /** Opens the app's launcher entry; false when it has none. */
    fun launch(packageName: String): Boolean
}
