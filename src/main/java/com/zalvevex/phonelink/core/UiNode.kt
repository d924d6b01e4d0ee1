package com.zalvevex.phonelink.core

/**
 * One entry of the flat, depth-first accessibility list. A non-null [windowType] marks a window
 * entry rather than a view.
 */
class UiNode(
    val depth: Int,
    val className: String,
    val label: String,
    val value: String?,
    val text: String?,
    val contentDesc: String?,
    val hint: String?,
    val resourceId: String?,
    val packageName: String?,
    val windowType: String?,
    val bounds: Bounds,
    val clickable: Boolean = false,
    val longClickable: Boolean = false,
    val editable: Boolean = false,
    val focused: Boolean = false,
    val scrollable: Boolean = false,
    val checkable: Boolean = false,
    val checked: Boolean = false,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val password: Boolean = false,
    val visibleToUser: Boolean = true,
) {
    /** Class name after the last dot. */
    val shortClass: String get() = className.substringAfterLast('.')

    /** Resource id after ":id/", or null. */
    val shortId: String? get() = resourceId?.substringAfter(":id/")
}
